package com.bralarix.ui

import com.bralarix.vault.ExportResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlin.coroutines.coroutineContext

/**
 * An empty target list skips the loop and still reports completion with all counts at zero.
 */
internal suspend fun AppViewModel.exportTargets(
    targets: List<String>,
    removeFromVaultAfterExport: Boolean,
) {
    // Counters keep removed <= exported <= processed <= targets.size.
    var exported = 0
    var removed = 0
    var processed = 0
    try {
        for (itemId in targets) {
            // Cooperative cancellation checkpoint between each file.
            // Already-written files are left as-is.
            coroutineContext.ensureActive()
            val res = try {
                repository.exportToOriginalLocation(itemId)
            } catch (e: CancellationException) {
                // Propagate cooperative cancellation; never absorb it.
                throw e
            } catch (e: Exception) {
                // Single-file failure should not abort the whole export loop.
                ExportResult(exported = false)
            }
            if (res.exported) {
                exported++
                // Remember the device-storage URI we just wrote.
                try {
                    res.targetUri?.let { repository.registerDeviceCopyUri(itemId, it) }
                } catch (e: Exception) {
                    // Failing to record the copy does not undo the export.
                }
                if (removeFromVaultAfterExport) {
                    // Deletion is tried only after a successful export; a failed delete leaves the
                    // item in the vault and does not count as removed.
                    val deleted = try {
                        repository.delete(itemId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                    if (deleted) {
                        removed++
                    }
                }
            }
            // Counts every attempted file, failed ones included, so the cancel message reports
            // files handled, not files exported.
            processed++
            _uiState.update { it.copy(exportProgressCurrent = processed) }
        }
        // Reached only when every target was attempted without cancellation.
        emitExportCompletionMessage(targets.size, exported, removed, removeFromVaultAfterExport)
    } catch (e: CancellationException) {
        // Export was canceled; report how many files were already handled
        // instead of the completion message.
        if (processed > 0) {
            emitMessage("Export canceled. Completed $processed of ${targets.size} file(s).")
        } else {
            emitMessage("Export canceled.")
        }
    } finally {
        // Only null exportJob when THIS launch still owns it; a
        // concurrently spawned newer job must be left untouched.
        if (exportJob === coroutineContext[Job]) exportJob = null
        // Reset the export progress so the UI leaves its exporting state.
        _uiState.update {
            // Runs after completion, cancellation or any other exception alike.
            it.copy(
                exportRunning = false,
                exportProgressCurrent = 0,
                exportProgressTotal = 0,
                exportRemovingFromVault = false,
            )
        }
    }
}
