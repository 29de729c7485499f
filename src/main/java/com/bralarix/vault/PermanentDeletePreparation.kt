/*
 * Records whether a permanent delete can finalize, plus zero-defaulting counts and an optional
 * consent IntentSender.
 */
package com.bralarix.vault

import android.content.IntentSender

internal data class PermanentDeletePreparation(
    val readyToFinalize: Boolean,
    val deviceCopyCount: Int = 0,
    val consentRequiredCount: Int = 0,
    val consentIntentSender: IntentSender? = null,
    val hardFailureCount: Int = 0
)
