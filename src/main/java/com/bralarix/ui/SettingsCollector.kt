package com.bralarix.ui

import kotlinx.coroutines.flow.update

internal class SettingsCollector(
    private val viewModel: AppViewModel
) : kotlinx.coroutines.flow.FlowCollector<com.bralarix.data.storage.SecuritySettings> {
    override suspend fun emit(value: com.bralarix.data.storage.SecuritySettings) {
        // isLoading is cleared on every emission. With no passcode set, the vault counts as
        // unlocked; otherwise the current lock state is kept.
        viewModel._uiState.update {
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
