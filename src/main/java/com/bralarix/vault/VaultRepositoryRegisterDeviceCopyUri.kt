/*
 * Records a device-copy URI on one vault item under the mutex, publishing and persisting the list
 * only when the URI is new.
 */
package com.bralarix.vault

import android.net.Uri
import kotlinx.coroutines.sync.withLock

internal suspend fun VaultRepository.registerDeviceCopyUri(targetUri: Uri?, itemId: String) {
    if (targetUri == null) return
    mutex.withLock {
        val item = _vaultItems.value.firstOrNull { it.id == itemId } ?: return
        val updatedUris = (item.deviceCopyUris + targetUri.toString()).distinct()
        // An unchanged list means the URI was already recorded.
        if (updatedUris == item.deviceCopyUris) return
        val updated = item.copy(deviceCopyUris = updatedUris)
        val next = _vaultItems.value.map { if (it.id == itemId) updated else it }
        _vaultItems.value = next
        indexStore.writeAll(next)
    }
}
