/*
 * Imports URIs one at a time through the repository and publishes progress into UI state; a
 * timeout or failure on one file emits a message and the loop moves on.
 */
package com.bralarix.ui

import android.net.Uri
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun AppViewModel.runImportUris(uris: List<Uri>) {
    // Duplicates are dropped first, so [a, a, b] imports two files and the total shows 2.
    val targets = uris.distinct()
    _uiState.update {
        it.copy(
            importRunning = true,
            importProgressTotal = targets.size,
            importProgressCurrent = 0
        )
    }

    var importedCount = 0
    var processedCount = 0
    try {
        for (uri in targets) {
            // withTimeoutOrNull yields null on timeout; otherwise the Result holds either the
            // import's success or its exception.
            val importResult = withTimeoutOrNull(importTimeoutMs) {
                runCatching { repository.importFromUri(uri) }
            }
            when {
                importResult == null -> {
                    emitMessage("Import timed out for a file. Try importing that video by itself.")
                }
                importResult.isSuccess -> importedCount += 1
                else -> {
                    val error = importResult.exceptionOrNull()?.message ?: "unknown error"
                    emitMessage("Import failed for a file: $error")
                }
            }

            // Counted for every URI, whether it succeeded or not, so the current value reaches the
            // total.
            processedCount += 1
            _uiState.update { it.copy(importProgressCurrent = processedCount) }
        }
    } finally {
        // Progress fields are reset even when the loop exits by exception or cancellation.
        _uiState.update {
            it.copy(
                importRunning = false,
                importProgressTotal = 0,
                importProgressCurrent = 0
            )
        }
    }

    if (importedCount > 0) {
        emitMessage(
            "Imported $importedCount file(s). Originals were kept on this device. Delete original copies manually to keep files truly hidden."
        )
    }
}
