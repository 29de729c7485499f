/*
 * Holds one immutable snapshot of the app's screen state: lock and passcode status, biometric and
 * theme settings, vault items and folder names, preview lookups, and import/export progress. The
 * defaults describe the state before loading finishes: loading, locked, disclaimer still required,
 * one folder "Main".
 */
package com.bralarix.ui

import com.bralarix.data.model.VaultItem
import com.bralarix.data.storage.AppThemeMode
import com.bralarix.data.storage.VaultPreferences

/**
 * Updates go through the generated copy, which yields a new snapshot. Each current/total progress
 * pair starts at zero.
 */
data class AppUiState(
    val isLoading: Boolean = true,
    val hasPasscode: Boolean = false,
    val isUnlocked: Boolean = false,
    val disclaimerRequired: Boolean = true,
    val biometricAvailable: Boolean = false,
    val biometricEnabled: Boolean = false,
    val lockTimeoutSeconds: Int = VaultPreferences.DEFAULT_LOCK_TIMEOUT_SECONDS,
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val vaultItems: List<VaultItem> = emptyList(),
    val folderNames: List<String> = listOf("Main"),
    val previewPaths: Map<String, String> = emptyMap(),
    val previewFailedIds: Set<String> = emptySet(),
    val importRunning: Boolean = false,
    val importProgressCurrent: Int = 0,
    val importProgressTotal: Int = 0,
    val exportRunning: Boolean = false,
    val exportProgressCurrent: Int = 0,
    val exportProgressTotal: Int = 0,
    val exportRemovingFromVault: Boolean = false,
    val queuedImportCount: Int = 0
)
