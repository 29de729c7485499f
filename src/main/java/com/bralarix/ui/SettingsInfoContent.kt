/*
 * Renders the about section of settings: the app's name, version, description and contact lines,
 * then two full-width buttons that hand off to other apps through intents. The caller supplies the
 * ColumnScope and the Context, and invoke must run during composition because it is marked
 * Composable. Each button launches its intent inside runCatching, so a missing handler app or a
 * launch error never crashes the screen.
 */
package com.bralarix.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class SettingsInfoContent(
    private val appVersionName: String,
    private val columnScope: ColumnScope,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // The version line shows whatever string the caller passed in, with no formatting or check
        // applied.
        with(columnScope) {
            Text("Security Folder")
            Text("Version $appVersionName")
            Text("Private offline vault for photos, videos, and files.")
            Text("Contact: support@vault-app.example")
            Text("Rate button will work once Security Folder is published on Google Play.")
        }
        OutlinedButton(
            onClick = {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:support@vault-app.example")
                    putExtra(Intent.EXTRA_SUBJECT, "Security Folder Support")
                }
                runCatching { context.startActivity(intent) }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = IndustrialControlShape,
        ) { Text("Contact (email once published)") }
        OutlinedButton(
            onClick = {
                val packageName = context.packageName
                val marketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName"),
                )
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
                )
                // Fall back to the web store page when no market app can open the link
                runCatching { context.startActivity(marketIntent) }
                    .onFailure { runCatching { context.startActivity(webIntent) } }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = IndustrialControlShape,
        ) { Text("Rate on Google Play (after publish)") }
    }
}
