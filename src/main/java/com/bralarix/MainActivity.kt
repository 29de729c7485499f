package com.bralarix

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bralarix.ui.AppViewModel
import com.bralarix.ui.BralaRixApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The launcher activity. A FragmentActivity, because the biometric prompt is shown on one.
 */
class MainActivity : FragmentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // A share intent is handed on once the stored settings are loaded, so a locked vault
            // queues it instead of importing at once.
            val launchIntent = intent
            lifecycleScope.launch {
                viewModel.uiState.first { !it.isLoading }
                viewModel.handleIntent(launchIntent)
            }
        }
        setContent { BralaRixApp(viewModel) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        viewModel.handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        viewModel.onAppForegrounded(SystemClock.elapsedRealtime())
    }

    override fun onStop() {
        super.onStop()
        viewModel.onAppBackgrounded(SystemClock.elapsedRealtime())
    }
}
