package com.bralarix

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bralarix.data.storage.vaultDataStore
import com.bralarix.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** What the device would give the app, set up the way the host does it, and the user's steps. */
object TestHost {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Installs the keystore stand-in and clears the settings kept by the process-wide DataStore. */
    fun reset() {
        AndroidKeyStoreStub.install()
        runBlocking { context.vaultDataStore.edit { it.clear() } }
    }

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
        waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun ComposeTestRule.createPasscode(passcode: String, confirmation: String = passcode) {
        waitForText("Create passcode")
        onNodeWithText("Passcode").performTextClearance()
        onNodeWithText("Passcode").performTextInput(passcode)
        onNodeWithText("Confirm passcode").performTextClearance()
        onNodeWithText("Confirm passcode").performTextInput(confirmation)
        onNodeWithText("Create passcode").performClick()
    }

    /** Creates the passcode and acknowledges the first-unlock disclaimer: the vault is open. */
    fun ComposeTestRule.openNewVault(passcode: String = "2468") {
        createPasscode(passcode)
        waitForText("I understand")
        onNodeWithText("I understand").performClick()
        waitForText("IMPORT")
    }

    fun ComposeTestRule.unlock(passcode: String) {
        waitForText("Unlock")
        onNodeWithText("Passcode").performTextInput(passcode)
        onNodeWithText("Unlock").performClick()
    }

    /** Answers the picker the app started last with the given documents. */
    fun answerPicker(scenario: ActivityScenario<MainActivity>, uris: List<Uri>) {
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            val data = Intent().apply {
                clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
        }
    }
}
