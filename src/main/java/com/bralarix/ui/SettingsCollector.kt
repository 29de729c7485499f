/*
 * Copies each emitted security settings value into UI state and ends the loading phase.
 */
package com.bralarix.ui

import com.bralarix.data.storage.SecuritySettings
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(
    private val viewModel: AppViewModel
) : FlowCollector<SecuritySettings> {
    override suspend fun emit(value: SecuritySettings) {
        viewModel._uiState.update {
            // With no passcode the app counts as unlocked, while with one the current lock state
            // is kept. The disclaimer is required until it is acknowledged.
            it.copy(
                isLoading = false,
                hasPasscode = value.passcodeSet,
                isUnlocked = if (value.passcodeSet) it.isUnlocked else true,
                disclaimerRequired = !value.disclaimerAcknowledged,
                biometricEnabled = value.biometricEnabled,
                lockTimeoutSeconds = value.lockTimeoutSeconds,
                themeMode = value.themeMode
            )
        }
    }
}
