/*
 * Bundles the passcode, biometric, lock timeout, theme and disclaimer settings into one immutable
 * value.
 */
package com.bralarix.data.storage

data class SecuritySettings(
    val passcodeSet: Boolean,
    val biometricEnabled: Boolean,
    val lockTimeoutSeconds: Int,
    val themeMode: AppThemeMode,
    val disclaimerAcknowledged: Boolean
)
