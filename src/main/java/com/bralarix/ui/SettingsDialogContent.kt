/*
 * Renders the settings dialog body as a composable that is called like a function. It shows a
 * biometric switch when the device supports it, and a notice otherwise, followed by one clickable
 * row per lock timeout option. Each user change is first written into the shared MutableState,
 * which recomposes this content, and then reported through the matching callback so the caller can
 * persist it.
 */
package com.bralarix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the settings dialog: biometric unlock toggle and lock timeout choice.
 */
class SettingsDialogContent(
    private val biometricAvailable: Boolean,
    private val biometricEnabled: MutableState<Boolean>,
    private val onBiometricEnabledChanged: (Boolean) -> Unit,
    private val selectedTimeout: MutableState<Int>,
    private val onTimeoutChanged: (Int) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // When biometrics are unavailable the switch is not shown, so biometricEnabled cannot be
        // changed from this dialog.
        if (biometricAvailable) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Biometric unlock")
                Switch(
                    checked = biometricEnabled.value,
                    onCheckedChange = {
                        biometricEnabled.value = it
                        onBiometricEnabledChanged(it)
                    },
                )
            }
        } else {
            Text("Biometric unlock is unavailable on this device.")
        }

        Text("Lock timeout")
        lockTimeoutOptions.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Clicking the row that is already selected still assigns the same value
                        // and still fires onTimeoutChanged.
                        selectedTimeout.value = option.seconds
                        onTimeoutChanged(option.seconds)
                    }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(option.label)
                // The marker is matched by seconds, so two options with equal seconds would both
                // show Selected.
                if (selectedTimeout.value == option.seconds) {
                    Text("Selected")
                }
            }
        }
    }
}
