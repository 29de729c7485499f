/*
 * Lists, as a sealed set, the one-off actions a UI reacts to: opening or sharing files, showing
 * text, biometric checks before deleting or sharing items, and system consent requests carried by
 * an IntentSender.
 */
package com.bralarix.ui

import android.content.IntentSender
import android.net.Uri

/**
 * Events for the UI to act on.
 */
sealed interface AppEvent {
    data class OpenFile(val uri: Uri, val mimeType: String) : AppEvent
    data class ShareFile(val uri: Uri, val mimeType: String, val fileName: String) : AppEvent
    /**
     * One MIME type covers every URI in the list.
     */
    data class ShareMultipleFiles(val uris: List<Uri>, val mimeType: String) : AppEvent
    data class ShowMessage(val text: String) : AppEvent
    data class RequestBiometricDeleteVerification(val itemId: String) : AppEvent
    data class RequestBiometricBulkDeleteVerification(val itemIds: List<String>) : AppEvent
    data class RequestBiometricShareVerification(val itemId: String) : AppEvent
    data class RequestBiometricBulkShareVerification(val itemIds: List<String>) : AppEvent
    data object RequestBiometricPrompt : AppEvent
    data class RequestPermanentDeleteConsent(
        val itemId: String,
        val intentSender: IntentSender,
    ) : AppEvent
    /**
     * Carries only the IntentSender, with no item IDs, unlike the single-item consent above.
     */
    data class RequestPermanentBulkDeleteConsent(
        val intentSender: IntentSender,
    ) : AppEvent
}
