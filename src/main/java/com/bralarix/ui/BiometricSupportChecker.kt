package com.bralarix.ui

import android.content.Context
import androidx.biometric.BiometricManager

/**
 * Checks whether the device supports biometric authentication before
 * allowing biometric unlock to be enabled.
 */
object BiometricSupportChecker {

    /**
     * Returns true when the device can authenticate with a strong
     * (class 3) biometric.
     */
    fun isAvailable(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        // Any result but success, such as no hardware or nothing enrolled, gives false; weaker
        // biometrics alone do not qualify.
        return bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }
}
