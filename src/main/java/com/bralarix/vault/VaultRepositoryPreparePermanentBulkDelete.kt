/*
 * Removes the device copies tracked for the requested vault items and reports whether the
 * permanent delete can finalize. Ids are resolved against the current item list, their tracked
 * URIs are collected, and each URI gets one delete attempt whose outcome is deleted, needs
 * consent, or failed. The result reports hard failures, allows finalizing, or carries a MediaStore
 * consent IntentSender for the pending URIs.
 */
package com.bralarix.vault

import android.net.Uri
import android.os.Build
import android.provider.MediaStore

internal suspend fun VaultRepository.preparePermanentBulkDelete(itemIds: List<String>): PermanentDeletePreparation {
    val uniqueIds = itemIds.distinct()
    // An empty request counts as one hard failure rather than a no-op success.
    if (uniqueIds.isEmpty()) return PermanentDeletePreparation(readyToFinalize = false, hardFailureCount = 1)
    val target = _vaultItems.value.associateBy { it.id }.let { index -> uniqueIds.mapNotNull { index[it] } }
    if (target.isEmpty()) return PermanentDeletePreparation(readyToFinalize = false, hardFailureCount = 1)
    // URIs are deduplicated by string form, so a copy shared by two items is attempted once.
    val trackedUris = target.flatMap(::trackedDeviceUris).distinctBy { it.toString() }
    if (trackedUris.isEmpty()) return PermanentDeletePreparation(readyToFinalize = true, deviceCopyCount = 0)

    val pending = mutableListOf<Uri>()
    var failed = 0
    trackedUris.forEach { uri ->
        when (attemptDeleteTrackedUri(uri)) {
            VaultRepository.DeleteAttemptOutcome.DELETED -> Unit
            VaultRepository.DeleteAttemptOutcome.REQUIRES_CONSENT -> pending += uri
            VaultRepository.DeleteAttemptOutcome.FAILED -> failed++
        }
    }
    // Any hard failure blocks finalizing, even when other URIs still await consent.
    if (failed > 0) {
        return PermanentDeletePreparation(false, trackedUris.size, hardFailureCount = failed)
    }
    if (pending.isEmpty()) return PermanentDeletePreparation(readyToFinalize = true, deviceCopyCount = trackedUris.size)
    // Below Android 11 there is no createDeleteRequest, so consent-pending URIs count as hard
    // failures.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        return PermanentDeletePreparation(
            readyToFinalize = false,
            deviceCopyCount = trackedUris.size,
            consentRequiredCount = pending.size,
            hardFailureCount = pending.size,
        )
    }

    val requestSender = runCatching {
        MediaStore.createDeleteRequest(appContext.contentResolver, pending).intentSender
    }.getOrNull()
    if (requestSender == null) {
        return PermanentDeletePreparation(
            readyToFinalize = false,
            deviceCopyCount = trackedUris.size,
            consentRequiredCount = pending.size,
            hardFailureCount = pending.size,
        )
    }

    return PermanentDeletePreparation(
        readyToFinalize = false,
        deviceCopyCount = trackedUris.size,
        consentRequiredCount = pending.size,
        consentIntentSender = requestSender,
    )
}
