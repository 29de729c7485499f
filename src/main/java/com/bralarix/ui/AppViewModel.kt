/*
 * Runs the vault's user-facing workflow: locking and unlocking with a passcode or biometrics,
 * importing shared files, exporting, sharing, moving and permanently deleting vault items, and
 * building previews. Lasting screen state lives in the `_uiState` StateFlow, and one-shot actions
 * (messages, prompt requests, share and open intents, consent requests) go out through the
 * `events` SharedFlow. Sensitive actions follow a two-step path: a passcode is checked directly,
 * or a biometric request event is emitted and the UI calls the matching `on...Verified` method.
 * Permanent deletes may pause for a system consent result, which is kept in pending fields until
 * the UI reports back. Imports that arrive while locked are queued and flushed on unlock. The lock
 * timeout is applied when the app returns to the foreground.
 */
package com.bralarix.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bralarix.data.storage.AppThemeMode
import com.bralarix.data.storage.VaultPreferences
import com.bralarix.security.CryptoManager
import com.bralarix.security.PasscodeManager
import com.bralarix.vault.VaultRepository
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = VaultPreferences(application.applicationContext)
    private val passcodeManager = PasscodeManager(preferences)
    /**
     * Internal rather than private, so code in the same module outside this class can reach the
     * repository.
     */
    internal val repository = VaultRepository(application.applicationContext, CryptoManager())

    /**
     * Biometric availability is read once, when the model is created, and seeds the initial state.
     */
    internal val _uiState = MutableStateFlow(
        AppUiState(
            biometricAvailable = BiometricSupportChecker.isAvailable(application.applicationContext)
        )
    )
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * Created with no replay and no buffer, so `emit` suspends until every current collector takes
     * the event. An event emitted while nothing collects is dropped.
     */
    private val _events = MutableSharedFlow<AppEvent>()
    val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    /**
     * Item ids whose preview is being built right now, used to keep the same preview from being
     * requested twice at once.
     */
    private val pendingPreviewIds = mutableSetOf<String>()
    /**
     * Maps an item id to the device-copy count reported when system consent was requested. The
     * entry is taken out when the consent result arrives.
     */
    private val pendingPermanentDeleteConsentCounts = mutableMapOf<String, Int>()
    /**
     * Only one bulk permanent delete can wait for consent at a time. A new request overwrites both
     * of these fields.
     */
    private var pendingBulkPermanentDeleteItemIds: List<String>? = null
    private var pendingBulkPermanentDeleteConsentCount: Int = 0
    /**
     * URIs received while the vault was locked. They are flushed on unlock, and their count is
     * mirrored in `queuedImportCount`.
     */
    private val queuedImports = mutableListOf<Uri>()
    internal var exportJob: Job? = null
    /**
     * 5 × 60,000 = 300,000 ms, which is five minutes.
     */
    internal val importTimeoutMs = 5 * 60_000L
    /**
     * Set when the app starts an external activity while unlocked, so the next return to the
     * foreground does not lock the vault.
     */
    private var skipLockOnNextForeground = false
    /**
     * Time the app went to the background, or null when no background period is being tracked.
     */
    private var appBackgroundedAtMs: Long? = null

    /**
     * Four independent coroutines: repository initialization and three long-lived collectors that
     * feed settings, items and folder names into the model. They run concurrently with no ordering
     * between them.
     */
    init {
        viewModelScope.launch {
            repository.initialize()
        }

        viewModelScope.launch {
            preferences.securitySettings.collect(SettingsCollector(this@AppViewModel))
        }

        viewModelScope.launch {
            repository.vaultItems.collect(ItemsCollector(this@AppViewModel))
        }

        viewModelScope.launch {
            repository.folderNames.collect(FolderNamesCollector(this@AppViewModel))
        }
    }

    /**
     * Length and match checks run before any coroutine starts, so invalid input only produces a
     * message.
     */
    fun createPasscode(passcode: String, confirmPasscode: String, enableBiometric: Boolean) {
        if (passcode.length < PasscodeManager.MIN_PASSCODE_LENGTH) {
            emitMessage("Passcode must be at least 4 characters.")
            return
        }
        if (passcode != confirmPasscode) {
            emitMessage("Passcodes do not match.")
            return
        }

        viewModelScope.launch {
            try {
                passcodeManager.createPasscode(passcode)
                // Biometrics are stored as enabled only when the user asked for them and the
                // device supports them.
                val biometricRequested = enableBiometric && _uiState.value.biometricAvailable
                preferences.setBiometricEnabled(biometricRequested)
            } catch (t: Throwable) {
                emitMessage("Failed to create passcode: ${t.message ?: "unknown error"}")
                return@launch
            }

            // Creating a passcode also unlocks the vault, so any files queued before setup are
            // imported right away.
            _uiState.update { it.copy(hasPasscode = true, isUnlocked = true) }
            flushQueuedImportsIfPossible()
        }
    }

    fun unlockWithPasscode(passcode: String) {
        viewModelScope.launch {
            // A verifier exception is treated the same as a wrong passcode.
            val ok = runCatching { passcodeManager.verifyPasscode(passcode) }.getOrDefault(false)
            if (ok) {
                _uiState.update { it.copy(isUnlocked = true) }
                flushQueuedImportsIfPossible()
            } else {
                emitMessage("Incorrect passcode.")
            }
        }
    }

    /**
     * No check is made here. The caller is expected to invoke this only after the biometric prompt
     * succeeds. The unlocked state is set at once, and the queue flush runs in a coroutine.
     */
    fun unlockWithBiometricSuccess() {
        _uiState.update { it.copy(isUnlocked = true) }
        viewModelScope.launch { flushQueuedImportsIfPossible() }
    }

    fun requestBiometricUnlock() {
        viewModelScope.launch { _events.emit(AppEvent.RequestBiometricPrompt) }
    }

    /**
     * Disabling is always allowed. Enabling requires hardware support.
     */
    fun setBiometricEnabled(enabled: Boolean) {
        if (enabled && !_uiState.value.biometricAvailable) {
            emitMessage("Biometric authentication is unavailable on this device.")
            return
        }

        viewModelScope.launch { preferences.setBiometricEnabled(enabled) }
    }

    /**
     * `onAppForegrounded` multiplies this value by 1000, and a value of zero or less locks on
     * every return to the foreground.
     */
    fun setLockTimeout(seconds: Int) {
        viewModelScope.launch { preferences.setLockTimeoutSeconds(seconds) }
    }

    fun setThemeMode(mode: AppThemeMode) {
        viewModelScope.launch { preferences.setThemeMode(mode) }
    }

    fun acknowledgeDisclaimer() {
        viewModelScope.launch { preferences.setDisclaimerAcknowledged(true) }
    }

    /**
     * Validation mirrors `createPasscode`. The manager returns false when the current passcode
     * does not match.
     */
    fun changePasscode(current: String, next: String, confirm: String) {
        if (next.length < PasscodeManager.MIN_PASSCODE_LENGTH) {
            emitMessage("New passcode must be at least 4 characters.")
            return
        }
        if (next != confirm) {
            emitMessage("New passcodes do not match.")
            return
        }

        viewModelScope.launch {
            // An exception is reported as a failure, not as an incorrect current passcode.
            val changed = runCatching {
                passcodeManager.changePasscode(current, next)
            }.getOrElse { t ->
                emitMessage("Failed to change passcode: ${t.message ?: "unknown error"}")
                return@launch
            }

            if (changed) {
                emitMessage("Passcode updated.")
            } else {
                emitMessage("Current passcode is incorrect.")
            }
        }
    }

    /**
     * Files are queued only when a passcode exists and the vault is locked. Before a passcode is
     * created (hasPasscode false), files are imported straight away even though the vault is not
     * unlocked.
     */
    fun queueOrImport(uris: List<Uri>) {
        if (uris.isEmpty()) return

        if (!_uiState.value.isUnlocked && _uiState.value.hasPasscode) {
            queuedImports += uris
            // The count is copied into the UI state so the screen can show how many files wait for
            // unlock.
            _uiState.update { it.copy(queuedImportCount = queuedImports.size) }
            emitMessage("Files queued. Unlock to import.")
            return
        }

        importUris(uris)
    }

    /**
     * Decrypts the item to a temporary file, exposes it through the app's FileProvider authority
     * (package name plus ".fileprovider"), and emits an OpenFile event. Any failure in these steps
     * becomes a message.
     */
    fun openItem(itemId: String) {
        viewModelScope.launch {
            val result = runCatching {
                val file = repository.decryptToTemporaryFile(itemId)
                val uri = FileProvider.getUriForFile(
                    getApplication(),
                    "${getApplication<Application>().packageName}.fileprovider",
                    file.file
                )
                AppEvent.OpenFile(uri, file.mimeType)
            }

            result.onSuccess { event ->
                _events.emit(event)
            }.onFailure { error ->
                emitMessage("Unable to open file: ${error.message ?: "unknown error"}")
            }
        }
    }

    /**
     * Input is normalized before the repository sees it. A false result and an exception are both
     * reported as the folder already existing.
     */
    fun createFolder(folderName: String) {
        val normalized = normalizeFolderNameInput(folderName) ?: run {
            emitMessage("Folder name must be 1-32 characters and cannot include / \\ : * ? \" < > |")
            return
        }

        viewModelScope.launch {
            val created = runCatching { repository.createFolder(normalized) }.getOrDefault(false)
            if (created) {
                emitMessage("Folder \"$normalized\" created.")
            } else {
                emitMessage("That folder already exists.")
            }
        }
    }

    fun moveItemToFolder(itemId: String, folderName: String) {
        val normalized = normalizeFolderNameInput(folderName)
        if (normalized == null) {
            emitMessage("Invalid folder name.")
            return
        }

        viewModelScope.launch {
            val moved = runCatching {
                repository.moveItemToFolder(itemId, normalized)
            }.getOrDefault(false)

            if (moved) {
                emitMessage("File moved to \"$normalized\".")
            } else {
                emitMessage("Unable to move file.")
            }
        }
    }

    fun moveItemsToFolder(itemIds: List<String>, folderName: String) {
        // Duplicate ids are removed so each file is counted once.
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        val normalizedFolder = normalizeFolderNameInput(folderName)
        if (normalizedFolder == null) {
            emitMessage("Invalid folder name.")
            return
        }

        viewModelScope.launch {
            val moved = runCatching {
                repository.moveItemsToFolder(normalizedIds, normalizedFolder)
            }.getOrElse {
                emitMessage("Unable to move files.")
                return@launch
            }

            // A result of zero is reported as the files already being in that folder.
            if (moved > 0) {
                emitMessage("Moved $moved file(s) to \"$normalizedFolder\".")
            } else {
                emitMessage("Selected files are already in \"$normalizedFolder\".")
            }
        }
    }

    fun exportItem(itemId: String, removeFromVaultAfterExport: Boolean = false) {
        startExportOperation(
            itemIds = listOf(itemId),
            removeFromVaultAfterExport = removeFromVaultAfterExport
        )
    }

    /**
     * Duplicates are removed here and again in `startExportOperation`. An empty selection does
     * nothing.
     */
    fun exportItems(itemIds: List<String>, removeFromVaultAfterExport: Boolean = false) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return
        startExportOperation(
            itemIds = normalizedIds,
            removeFromVaultAfterExport = removeFromVaultAfterExport
        )
    }

    /**
     * Cancellation goes through the job, so the running export sees the CancellationException
     * carrying this message.
     */
    fun cancelExport() {
        val activeJob = exportJob
        // Only an active export is cancelled.
        if (activeJob?.isActive == true) {
            activeJob.cancel(CancellationException("User canceled export."))
        }
    }

    /**
     * Sharing a single item requires the passcode to be entered again before the file is
     * decrypted.
     */
    fun verifyShareWithPasscode(itemId: String, passcode: String) {
        viewModelScope.launch {
            val ok = runCatching { passcodeManager.verifyPasscode(passcode) }.getOrDefault(false)
            if (!ok) {
                emitMessage("Incorrect passcode.")
                return@launch
            }
            emitShareFile(itemId)
        }
    }

    /**
     * Both the hardware check and the user's setting must pass. The UI shows the prompt and calls
     * `onBiometricShareVerified` on success.
     */
    fun requestBiometricShareVerification(itemId: String) {
        if (!_uiState.value.biometricAvailable || !_uiState.value.biometricEnabled) {
            emitMessage("Biometric verification is unavailable.")
            return
        }

        viewModelScope.launch {
            _events.emit(AppEvent.RequestBiometricShareVerification(itemId))
        }
    }

    /**
     * Does no verification of its own and relies on the caller having completed the biometric
     * prompt.
     */
    fun onBiometricShareVerified(itemId: String) {
        viewModelScope.launch {
            emitShareFile(itemId)
        }
    }

    /**
     * Bulk version of passcode-gated sharing. Ids are de-duplicated before verification.
     */
    fun verifyBulkShareWithPasscode(itemIds: List<String>, passcode: String) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        viewModelScope.launch {
            val ok = runCatching { passcodeManager.verifyPasscode(passcode) }.getOrDefault(false)
            if (!ok) {
                emitMessage("Incorrect passcode.")
                return@launch
            }
            emitShareMultipleFiles(normalizedIds)
        }
    }

    /**
     * Emits the bulk request with the de-duplicated ids, so the callback receives the same list.
     */
    fun requestBiometricBulkShareVerification(itemIds: List<String>) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        if (!_uiState.value.biometricAvailable || !_uiState.value.biometricEnabled) {
            emitMessage("Biometric verification is unavailable.")
            return
        }

        viewModelScope.launch {
            _events.emit(AppEvent.RequestBiometricBulkShareVerification(normalizedIds))
        }
    }

    fun onBiometricBulkShareVerified(itemIds: List<String>) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        viewModelScope.launch {
            emitShareMultipleFiles(normalizedIds)
        }
    }

    /**
     * Removes the item from the vault only, without the device-copy preparation done for permanent
     * deletes. Only failure produces a message.
     */
    fun deleteItem(itemId: String) {
        viewModelScope.launch {
            val ok = runCatching { repository.delete(itemId) }.getOrDefault(false)
            if (!ok) {
                emitMessage("Delete failed.")
            }
        }
    }

    /**
     * Permanent delete of one item, gated on re-entering the passcode.
     */
    fun verifyDeleteWithPasscode(itemId: String, passcode: String) {
        viewModelScope.launch {
            val ok = runCatching { passcodeManager.verifyPasscode(passcode) }.getOrDefault(false)
            if (!ok) {
                emitMessage("Incorrect passcode.")
                return@launch
            }
            runPermanentDelete(itemId)
        }
    }

    /**
     * Biometric route to a permanent delete. `onBiometricDeleteVerified` continues it.
     */
    fun requestBiometricDeleteVerification(itemId: String) {
        if (!_uiState.value.biometricAvailable || !_uiState.value.biometricEnabled) {
            emitMessage("Biometric verification is unavailable.")
            return
        }

        viewModelScope.launch {
            _events.emit(AppEvent.RequestBiometricDeleteVerification(itemId))
        }
    }

    fun onBiometricDeleteVerified(itemId: String) {
        viewModelScope.launch {
            runPermanentDelete(itemId)
        }
    }

    /**
     * Called by the UI with the outcome of the system consent dialog.
     */
    fun onPermanentDeleteConsentResult(itemId: String, granted: Boolean) {
        // The pending entry is removed before checking `granted`, so a denial also clears it. An
        // id with no entry yields 0, which later reports a vault-only delete.
        val expectedCount = pendingPermanentDeleteConsentCounts.remove(itemId) ?: 0
        if (!granted) {
            emitMessage("Permanent delete canceled. Permission to remove device copies was denied.")
            return
        }

        viewModelScope.launch {
            finalizePermanentDelete(itemId, expectedCount)
        }
    }

    /**
     * Bulk permanent delete gated on the passcode, using de-duplicated ids.
     */
    fun verifyBulkDeleteWithPasscode(itemIds: List<String>, passcode: String) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        viewModelScope.launch {
            val ok = runCatching { passcodeManager.verifyPasscode(passcode) }.getOrDefault(false)
            if (!ok) {
                emitMessage("Incorrect passcode.")
                return@launch
            }
            runPermanentBulkDelete(normalizedIds)
        }
    }

    /**
     * Biometric route to a bulk permanent delete. `onBiometricBulkDeleteVerified` continues it.
     */
    fun requestBiometricBulkDeleteVerification(itemIds: List<String>) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        if (!_uiState.value.biometricAvailable || !_uiState.value.biometricEnabled) {
            emitMessage("Biometric verification is unavailable.")
            return
        }

        viewModelScope.launch {
            _events.emit(AppEvent.RequestBiometricBulkDeleteVerification(normalizedIds))
        }
    }

    fun onBiometricBulkDeleteVerified(itemIds: List<String>) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        viewModelScope.launch {
            runPermanentBulkDelete(normalizedIds)
        }
    }

    /**
     * Completes the single pending bulk delete after the system consent dialog.
     */
    fun onPermanentBulkDeleteConsentResult(granted: Boolean) {
        val pendingIds = pendingBulkPermanentDeleteItemIds.orEmpty()
        val expectedCount = pendingBulkPermanentDeleteConsentCount

        // Pending fields are cleared before any check, so a repeated or late result cannot reuse
        // the same ids.
        pendingBulkPermanentDeleteItemIds = null
        pendingBulkPermanentDeleteConsentCount = 0

        // A result with no pending request is ignored.
        if (pendingIds.isEmpty()) return

        if (!granted) {
            emitMessage("Permanent delete canceled. Permission to remove device copies was denied.")
            return
        }

        viewModelScope.launch {
            finalizePermanentBulkDelete(pendingIds, expectedCount)
        }
    }

    /**
     * Skips items that already have a preview, that have already failed, or that are in progress,
     * so each item is built at most once unless its state entries are cleared.
     */
    fun requestPreviewForItem(itemId: String) {
        if (_uiState.value.previewPaths.containsKey(itemId)) return
        if (_uiState.value.previewFailedIds.contains(itemId)) return
        if (pendingPreviewIds.contains(itemId)) return

        pendingPreviewIds += itemId
        viewModelScope.launch {
            // An exception and a null file both become a null path and count as a failure.
            val path = runCatching { repository.getOrCreatePreviewFile(itemId)?.absolutePath }.getOrNull()
            pendingPreviewIds.remove(itemId)

            // Only record the outcome if the item is still in the vault.
            if (path.isNullOrBlank()) {
                _uiState.update { state ->
                    if (state.vaultItems.any { it.id == itemId }) {
                        state.copy(previewFailedIds = state.previewFailedIds + itemId)
                    } else {
                        state
                    }
                }
            } else {
                _uiState.update { state ->
                    if (state.vaultItems.any { it.id == itemId } && !state.previewPaths.containsKey(itemId)) {
                        state.copy(
                            previewPaths = state.previewPaths + (itemId to path),
                            previewFailedIds = state.previewFailedIds - itemId
                        )
                    } else {
                        state
                    }
                }
            }
        }
    }

    /**
     * Only share intents carrying stream URIs lead to an import. Other intents are ignored.
     */
    fun handleIntent(intent: Intent?) {
        val uris = parseUrisFromIntent(intent)
        if (uris.isNotEmpty()) {
            queueOrImport(uris)
        }
    }

    /**
     * Called before launching a picker, share sheet or viewer, so returning from it does not
     * trigger the lock. The flag is set only while unlocked.
     */
    fun markExternalActivityFlow() {
        if (_uiState.value.isUnlocked) {
            skipLockOnNextForeground = true
        }
    }

    fun cancelExternalActivityFlow() {
        skipLockOnNextForeground = false
    }

    /**
     * Records the time that `onAppForegrounded` measures elapsed time from.
     */
    fun onAppBackgrounded(nowMs: Long) {
        appBackgroundedAtMs = nowMs
    }

    /**
     * Example with a 30-second timeout, backgrounded at 1,000 ms: a return at 25,000 ms gives an
     * elapsed 24,000 ms, below 30,000, so the vault stays unlocked; a return at 31,000 ms gives
     * 30,000 ms and locks it.
     */
    fun onAppForegrounded(nowMs: Long) {
        val state = _uiState.value
        // Nothing to lock without a passcode or while already locked, so only the timestamp is
        // cleared.
        if (!state.hasPasscode || !state.isUnlocked) {
            appBackgroundedAtMs = null
            return
        }

        // Returning from an external activity started by the app skips the lock once.
        val backgroundedAt = appBackgroundedAtMs
        // The skip applies only after a recorded background period. If the flag is set but no
        // background time was recorded, the flag stays set.
        if (skipLockOnNextForeground && backgroundedAt != null) {
            skipLockOnNextForeground = false
            appBackgroundedAtMs = null
            return
        }

        val timeoutMs = state.lockTimeoutSeconds * 1000L
        // The timestamp is cleared before the check, so each background period is judged once.
        appBackgroundedAtMs = null
        if (backgroundedAt == null) return

        val elapsedMs = nowMs - backgroundedAt
        if (timeoutMs <= 0L || elapsedMs >= timeoutMs) {
            _uiState.update { it.copy(isUnlocked = false) }
        }
    }

    /**
     * ACTION_SEND carries one stream URI and ACTION_SEND_MULTIPLE a list. A missing extra gives an
     * empty list.
     */
    private fun parseUrisFromIntent(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()

        return when (intent.action) {
            Intent.ACTION_SEND -> {
                listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            }

            else -> emptyList()
        }
    }

    /**
     * Trims the name and collapses inner whitespace runs to one space before checking the limits,
     * for example "  My   Photos " becomes "My Photos". The 32-character limit applies to that
     * result. Any of / \ : * ? " < > | rejects the name, returning null.
     */
    private fun normalizeFolderNameInput(raw: String): String? {
        val trimmed = raw.trim().replace(Regex("\\s+"), " ")
        if (trimmed.isBlank()) return null
        if (trimmed.length > 32) return null
        if (trimmed.contains(Regex("[/\\\\:*?\"<>|]"))) return null
        return trimmed
    }

    /**
     * When locked or with nothing queued, this only re-syncs the displayed count.
     */
    private suspend fun flushQueuedImportsIfPossible() {
        if (!_uiState.value.isUnlocked || queuedImports.isEmpty()) {
            _uiState.update { it.copy(queuedImportCount = queuedImports.size) }
            return
        }

        // The queue is copied and cleared before importing, so URIs queued during the import are
        // not imported twice.
        val importBatch = queuedImports.toList()
        queuedImports.clear()
        _uiState.update { it.copy(queuedImportCount = 0) }
        importUris(importBatch)
    }

    /**
     * Each call runs in its own coroutine, so two batches can import concurrently.
     */
    private fun importUris(uris: List<Uri>) {
        viewModelScope.launch { runImportUris(uris) }
    }

    /**
     * Allows one export at a time. A second request while a job is active only produces a message.
     */
    private fun startExportOperation(
        itemIds: List<String>,
        removeFromVaultAfterExport: Boolean
    ) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        val activeJob = exportJob
        if (activeJob?.isActive == true) {
            emitMessage("An export is already in progress.")
            return
        }

        // State is set before launching so the UI shows progress right away.
        _uiState.update {
            it.copy(
                exportRunning = true,
                exportProgressTotal = normalizedIds.size,
                exportRemovingFromVault = removeFromVaultAfterExport,
                exportProgressCurrent = 0
            )
        }

        // exportTargets' finally block clears exportJob only while it still holds this launch, so a
        // later export's job is left alone.
        exportJob = viewModelScope.launch {
            exportTargets(normalizedIds, removeFromVaultAfterExport)
        }
    }

    /**
     * Chooses the wording from the counts. For one file with removal requested, exporting it but
     * removing nothing gives "Exported, but could not remove from vault." For three files with
     * removal, two exported and two removed gives "Exported 2 of 3 file(s); removed 2 from vault."
     */
    internal fun emitExportCompletionMessage(
        totalCount: Int,
        exportedCount: Int,
        removedCount: Int,
        removeFromVaultAfterExport: Boolean
    ) {
        if (totalCount == 1) {
            if (!removeFromVaultAfterExport) {
                if (exportedCount == 1) {
                    emitMessage("File exported back to your device.")
                } else {
                    emitMessage("Export failed.")
                }
                return
            }

            when {
                exportedCount == 0 -> emitMessage("Export failed.")
                removedCount == 1 -> emitMessage("Exported and removed from vault.")
                else -> emitMessage("Exported, but could not remove from vault.")
            }
            return
        }

        if (!removeFromVaultAfterExport) {
            when {
                exportedCount == totalCount -> emitMessage("Exported $exportedCount file(s).")
                exportedCount > 0 -> emitMessage("Exported $exportedCount of $totalCount file(s).")
                else -> emitMessage("Export failed for selected files.")
            }
            return
        }

        when {
            exportedCount == 0 -> emitMessage("Export failed for selected files.")
            exportedCount == totalCount && removedCount == totalCount ->
                emitMessage("Exported and removed $removedCount file(s) from vault.")

            else ->
                emitMessage("Exported $exportedCount of $totalCount file(s); removed $removedCount from vault.")
        }
    }

    /**
     * The repository's preparation decides one of three paths: finalize now, ask the system for
     * consent and wait for `onPermanentDeleteConsentResult`, or cancel.
     */
    private suspend fun runPermanentDelete(itemId: String) {
        val preparation = repository.preparePermanentDelete(itemId)
        if (preparation.readyToFinalize) {
            finalizePermanentDelete(itemId, preparation.deviceCopyCount)
            return
        }

        val consentIntentSender = preparation.consentIntentSender
        if (consentIntentSender != null) {
            // Stores the count the finalize step reports once consent is granted.
            pendingPermanentDeleteConsentCounts[itemId] = preparation.consentRequiredCount
            _events.emit(
                AppEvent.RequestPermanentDeleteConsent(
                    itemId = itemId,
                    intentSender = consentIntentSender
                )
            )
            return
        }

        emitMessage("Unable to permanently remove all device copies for this file. Delete canceled.")
    }

    /**
     * Same decrypt-and-FileProvider path as `openItem`, but the emitted event also carries the
     * display name.
     */
    private suspend fun emitShareFile(itemId: String) {
        val result = runCatching {
            val file = repository.decryptToTemporaryFile(itemId)
            val uri = FileProvider.getUriForFile(
                getApplication(),
                "${getApplication<Application>().packageName}.fileprovider",
                file.file
            )
            AppEvent.ShareFile(
                uri = uri,
                mimeType = file.mimeType,
                fileName = file.displayName
            )
        }

        result.onSuccess { _events.emit(it) }
            .onFailure { emitMessage("Unable to share file: ${it.message ?: "unknown error"}") }
    }

    /**
     * Prepares each item on its own, so one failure does not stop the others. Files that could not
     * be prepared are reported after the share event is emitted.
     */
    private suspend fun emitShareMultipleFiles(itemIds: List<String>) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        // Capacity is preset to the number of ids, the most URIs that can be added.
        val uris = ArrayList<Uri>(normalizedIds.size)
        val mimeTypes = mutableListOf<String>()
        var failedCount = 0

        normalizedIds.forEach { itemId ->
            val prepared = runCatching {
                val file = repository.decryptToTemporaryFile(itemId)
                val uri = FileProvider.getUriForFile(
                    getApplication(),
                    "${getApplication<Application>().packageName}.fileprovider",
                    file.file
                )
                uri to file.mimeType
            }.getOrNull()

            if (prepared == null) {
                failedCount += 1
            } else {
                uris.add(prepared.first)
                mimeTypes.add(prepared.second)
            }
        }

        // The share event is emitted only if at least one file was prepared.
        if (uris.isEmpty()) {
            emitMessage("Unable to share selected files.")
            return
        }

        val mimeType = resolveShareMimeType(mimeTypes)
        _events.emit(
            AppEvent.ShareMultipleFiles(
                uris = uris,
                mimeType = mimeType
            )
        )

        if (failedCount > 0) {
            emitMessage("Prepared ${uris.size} file(s) for sharing. $failedCount file(s) could not be shared.")
        }
    }

    // Picks the most specific MIME type shared by all files: exact, then "type/*", else "*/*".
    private fun resolveShareMimeType(mimeTypes: List<String>): String {
        val cleaned = mimeTypes
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return "*/*"

        val exact = cleaned.first()
        if (cleaned.all { it.equals(exact, ignoreCase = true) }) return exact

        val type = exact.substringBefore("/", "").lowercase(Locale.ROOT)
        if (type.isNotEmpty() && cleaned.all { it.substringBefore("/", "").lowercase(Locale.ROOT) == type }) {
            return "$type/*"
        }
        return "*/*"
    }

    /**
     * Bulk counterpart of `runPermanentDelete`. A consent request stores the ids and count for
     * `onPermanentBulkDeleteConsentResult`.
     */
    private suspend fun runPermanentBulkDelete(itemIds: List<String>) {
        val normalizedIds = itemIds.distinct()
        if (normalizedIds.isEmpty()) return

        val preparation = repository.preparePermanentBulkDelete(normalizedIds)
        if (preparation.readyToFinalize) {
            finalizePermanentBulkDelete(normalizedIds, preparation.deviceCopyCount)
            return
        }

        val consentIntentSender = preparation.consentIntentSender
        if (consentIntentSender != null) {
            pendingBulkPermanentDeleteItemIds = normalizedIds
            pendingBulkPermanentDeleteConsentCount = preparation.consentRequiredCount
            _events.emit(AppEvent.RequestPermanentBulkDeleteConsent(consentIntentSender))
            return
        }

        emitMessage("Unable to permanently remove all device copies for selected files. Delete canceled.")
    }

    /**
     * The device-copy count only picks the wording of the message. The delete itself is the same
     * repository call as `deleteItem`.
     */
    private suspend fun finalizePermanentDelete(itemId: String, deviceCopyCount: Int) {
        val ok = runCatching { repository.delete(itemId) }.getOrDefault(false)
        if (ok) {
            if (deviceCopyCount > 0) {
                emitMessage("Permanently deleted from vault and device.")
            } else {
                emitMessage("Permanently deleted from vault.")
            }
        } else {
            emitMessage("Delete failed.")
        }
    }

    /**
     * Deletes items one at a time and counts the successes, with an exception counting as a
     * failure. With 5 ids and 3 deleted, the message reads "Deleted 3 of 5 selected file(s)."
     */
    private suspend fun finalizePermanentBulkDelete(itemIds: List<String>, deviceCopyCount: Int) {
        val normalizedIds = itemIds.distinct()
        val deletedCount = normalizedIds.count { itemId ->
            runCatching { repository.delete(itemId) }.getOrDefault(false)
        }

        when {
            deletedCount == 0 -> emitMessage("Delete failed.")
            deletedCount == normalizedIds.size -> {
                if (deviceCopyCount > 0) {
                    emitMessage("Permanently deleted $deletedCount file(s) from vault and device.")
                } else {
                    emitMessage("Permanently deleted $deletedCount file(s) from vault.")
                }
            }

            else -> emitMessage("Deleted $deletedCount of ${normalizedIds.size} selected file(s).")
        }
    }

    /**
     * Launches its own coroutine so non-suspending code can send messages. Like every event here,
     * a message sent while nothing collects is lost.
     */
    internal fun emitMessage(message: String) {
        viewModelScope.launch {
            _events.emit(AppEvent.ShowMessage(message))
        }
    }
}
