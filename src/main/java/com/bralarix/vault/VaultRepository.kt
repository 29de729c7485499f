/*
 * Keeps an encrypted vault of files imported from content URIs: each file is encrypted into
 * app-private storage and described by a VaultItem held in a StateFlow and persisted through an
 * index store. Import reads provider metadata, encrypts the stream to "<uuid>.qv", then, under the
 * mutex, adds the item, re-sorts newest first and rewrites the index and folder list. Folder names
 * are normalized and merged case-insensitively, with "Main" always present. Viewing and export
 * decrypt on demand into a cache directory or straight into a target URI. Permanent removal is
 * two-step: a prepare call removes tracked device copies or returns a MediaStore consent request,
 * and only then does delete() drop the vault entry; initialize() creates the directories the other
 * calls write into and loads the stored state.
 */
package com.bralarix.vault

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.bralarix.data.model.VaultItem
import com.bralarix.data.storage.VaultFolderStore
import com.bralarix.data.storage.VaultIndexStore
import com.bralarix.security.CryptoManager
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every mutating method replaces the whole item list and rewrites the whole index file rather than
 * patching single entries, so the flow and the index always hold the same list after a locked
 * block completes.
 */
class VaultRepository(
    internal val appContext: Context,
    private val cryptoManager: CryptoManager
) {

    /**
     * Produced by queryMetadata; sizeBytes stays 0 when the provider reports no size, and
     * sourceRelativePath is null when neither the provider nor the document id yields a directory.
     */
    private data class FileMetadata(
        val displayName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val sourceRelativePath: String? = null
    )

    /**
     * Serializes the read-modify-write of both flows and their stores; encryption, decryption and
     * device-copy deletion run outside it, so only the short list updates are serialized.
     */
    internal val mutex = Mutex()
    private val vaultRoot = File(appContext.filesDir, VAULT_DIR_NAME)
    private val encryptedDir = File(vaultRoot, ENCRYPTED_DIR_NAME)
    /**
     * Holds decrypted working files and video previews, all named from the item id so
     * deleteCachedCopies can find every copy of one item by prefix.
     */
    private val cacheDir = File(appContext.cacheDir, SHARED_CACHE_DIR_NAME)
    internal val indexStore = VaultIndexStore(vaultRoot)
    private val folderStore = VaultFolderStore(vaultRoot)

    /**
     * Sorted by createdAtEpochMs descending after initialize, import and moves;
     * registerDeviceCopyUri and delete keep whatever order the list already had.
     */
    internal val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    val vaultItems: StateFlow<List<VaultItem>> = _vaultItems.asStateFlow()
    /**
     * Starts as just "Main" so observers see a usable folder list before initialize finishes
     * loading.
     */
    private val _folderNames = MutableStateFlow(listOf("Main"))
    val folderNames: StateFlow<List<String>> = _folderNames.asStateFlow()

    suspend fun initialize() = withContext(Dispatchers.IO) {
        vaultRoot.mkdirs()
        encryptedDir.mkdirs()
        cacheDir.mkdirs()

        val loaded = indexStore.readAll()
        /**
         * Cleans folder names stored by older data, e.g. "  My   Photos " becomes "My Photos" and
         * a blank name becomes "Main".
         */
        val normalized = loaded.map { item ->
            val normalizedFolder = normalizeFolderName(item.folderName)
            if (normalizedFolder == item.folderName) item else item.copy(folderName = normalizedFolder)
        }
        /**
         * Data-class equality means the index is rewritten only when at least one folder name
         * actually changed.
         */
        if (normalized != loaded) {
            indexStore.writeAll(normalized)
        }
        _vaultItems.value = normalized.sortedByDescending { it.createdAtEpochMs }

        val storedFolders = folderStore.readAll()
        /**
         * Including stored folders keeps empty folders alive, and including item folders restores
         * any folder an item uses but the folder file lacks.
         */
        val mergedFolders = mergeFolderNames(storedFolders, normalized.map { it.folderName })
        _folderNames.value = mergedFolders
        /**
         * List equality also compares order, so a folder file in a different order is rewritten in
         * the merged, sorted order.
         */
        if (storedFolders != mergedFolders) {
            folderStore.writeAll(mergedFolders)
        }
    }

    /**
     * Throws IllegalArgumentException when the resolver cannot open the URI; the encrypted file is
     * fully written before the item is added to the index.
     */
    suspend fun importFromUri(uri: Uri): VaultItem = withContext(Dispatchers.IO) {
        val metadata = queryMetadata(uri)
        // The same id names the encrypted file, the cached working file and the video preview.
        val newId = UUID.randomUUID().toString()
        val encryptedFileName = "$newId.qv"
        val encryptedFile = File(encryptedDir, encryptedFileName)

        appContext.contentResolver.openInputStream(uri).use { inputStream ->
            requireNotNull(inputStream) { "Unable to open input stream." }
            encryptedFile.outputStream().use { outputStream ->
                cryptoManager.encrypt(inputStream, outputStream)
            }
        }

        // New items always land in "Main", and the import URI is recorded both as the source and
        // as the first device copy, so a later permanent delete treats the original file as a
        // tracked copy to remove.
        val item = VaultItem(
            id = newId,
            originalName = metadata.displayName,
            mimeType = metadata.mimeType,
            sizeBytes = metadata.sizeBytes,
            encryptedFileName = encryptedFileName,
            createdAtEpochMs = System.currentTimeMillis(),
            folderName = "Main",
            sourceUri = uri.toString(),
            sourceRelativePath = metadata.sourceRelativePath,
            deviceCopyUris = listOf(uri.toString())
        )

        mutex.withLock {
            // A fresh timestamp usually puts the new item first in the list.
            val updated = (_vaultItems.value + item).sortedByDescending { it.createdAtEpochMs }
            _vaultItems.value = updated
            indexStore.writeAll(updated)
            // "Main" is always in the merged list, so the folder store is normally left untouched
            // here; it is written only if the merge changes the list.
            val mergedFolders = mergeFolderNames(
                current = _folderNames.value,
                additional = listOf(item.folderName)
            )
            if (mergedFolders != _folderNames.value) {
                _folderNames.value = mergedFolders
                folderStore.writeAll(mergedFolders)
            }
        }

        item
    }

    /**
     * Returns false for a case-insensitive duplicate, e.g. "photos" when "Photos" exists; a blank
     * name normalizes to "Main", which always exists, so it also returns false.
     */
    suspend fun createFolder(folderName: String): Boolean = withContext(Dispatchers.IO) {
        val normalized = normalizeFolderName(folderName)
        mutex.withLock {
            val exists = _folderNames.value.any { it.equals(normalized, ignoreCase = true) }
            // Exits the locked block with false before anything is written.
            if (exists) return@withLock false

            val updated = mergeFolderNames(
                current = _folderNames.value,
                additional = listOf(normalized)
            )
            _folderNames.value = updated
            folderStore.writeAll(updated)
            true
        }
    }

    /**
     * Returns false only for an unknown id; an item already in the target folder returns true
     * without writing anything.
     */
    suspend fun moveItemToFolder(itemId: String, folderName: String): Boolean = withContext(Dispatchers.IO) {
        val normalized = normalizeFolderName(folderName)
        mutex.withLock {
            val target = _vaultItems.value.firstOrNull { it.id == itemId } ?: return@withLock false
            if (target.folderName == normalized) return@withLock true

            val updatedTarget = target.copy(folderName = normalized)
            // Creation times do not change, so sorting only keeps the established newest-first
            // order.
            val updatedItems = _vaultItems.value
                .map { if (it.id == itemId) updatedTarget else it }
                .sortedByDescending { it.createdAtEpochMs }

            _vaultItems.value = updatedItems
            indexStore.writeAll(updatedItems)

            // Moving to a folder that does not exist yet creates it implicitly.
            val mergedFolders = mergeFolderNames(
                current = _folderNames.value,
                additional = listOf(normalized)
            )
            if (mergedFolders != _folderNames.value) {
                _folderNames.value = mergedFolders
                folderStore.writeAll(mergedFolders)
            }
            true
        }
    }

    /**
     * Returns how many items actually changed folder; unknown ids and items already in the target
     * are not counted, e.g. ids [a, a, b] with b already there gives 1.
     */
    suspend fun moveItemsToFolder(itemIds: List<String>, folderName: String): Int = withContext(Dispatchers.IO) {
        val normalized = normalizeFolderName(folderName)
        val selectedIds = itemIds.distinct().toSet()
        // An empty selection returns before taking the lock.
        if (selectedIds.isEmpty()) return@withContext 0

        mutex.withLock {
            var movedCount = 0
            val updatedItems = _vaultItems.value.map { item ->
                if (item.id in selectedIds && item.folderName != normalized) {
                    movedCount += 1
                    item.copy(folderName = normalized)
                } else {
                    item
                }
            }.sortedByDescending { it.createdAtEpochMs }

            // When nothing changed, neither the flow nor the index is written.
            if (movedCount <= 0) return@withLock 0

            _vaultItems.value = updatedItems
            indexStore.writeAll(updatedItems)

            val mergedFolders = mergeFolderNames(
                current = _folderNames.value,
                additional = listOf(normalized)
            )
            if (mergedFolders != _folderNames.value) {
                _folderNames.value = mergedFolders
                folderStore.writeAll(mergedFolders)
            }
            movedCount
        }
    }

    /**
     * Throws IllegalStateException for an unknown id and IllegalArgumentException when the
     * encrypted file is gone; a non-empty cached working file is reused instead of decrypting
     * again.
     */
    suspend fun decryptToTemporaryFile(itemId: String): DecryptedFile = withContext(Dispatchers.IO) {
        val item = _vaultItems.value.firstOrNull { it.id == itemId }
            ?: error("Vault item not found.")
        val encryptedFile = File(encryptedDir, item.encryptedFileName)
        require(encryptedFile.exists()) { "Encrypted file is missing." }

        // The cache directory can be cleared by the system after initialize, so it is recreated
        // before writing into it.
        cacheDir.mkdirs()
        val outputFile = getOrCreateWorkingFile(item, encryptedFile)
            ?: error("Unable to decrypt file.")

        DecryptedFile(
            file = outputFile,
            mimeType = resolvedMimeType(item.mimeType, item.originalName),
            displayName = item.originalName
        )
    }

    /**
     * Returns null instead of throwing when the item or its encrypted file is missing. Videos get
     * a single JPEG frame; every other type gets the same full decrypted working file that
     * decryptToTemporaryFile uses.
     */
    suspend fun getOrCreatePreviewFile(itemId: String): File? = withContext(Dispatchers.IO) {
        val item = _vaultItems.value.firstOrNull { it.id == itemId } ?: return@withContext null
        val encryptedFile = File(encryptedDir, item.encryptedFileName)
        if (!encryptedFile.exists()) return@withContext null

        cacheDir.mkdirs()
        if (item.mimeType.startsWith("video/")) {
            return@withContext getOrCreateVideoPreviewFile(item, encryptedFile)
        }
        getOrCreateWorkingFile(item, encryptedFile)
    }

    /**
     * Returns false for an unknown id or when the decrypted write into the target fails.
     */
    suspend fun exportToUri(itemId: String, targetUri: Uri): Boolean = withContext(Dispatchers.IO) {
        val item = _vaultItems.value.firstOrNull { it.id == itemId } ?: return@withContext false
        writeDecryptedItemToUri(item, targetUri)
    }

    /**
     * Tries the source URI first and then recorded device copies, newest first, writing over the
     * first one that accepts the data; if none does, it inserts a new MediaStore entry and writes
     * there.
     */
    suspend fun exportToOriginalLocation(itemId: String): ExportResult = withContext(Dispatchers.IO) {
        val item = _vaultItems.value.firstOrNull { it.id == itemId }
            ?: return@withContext ExportResult(exported = false)

        val candidateUris = buildList {
            item.sourceUri?.let { sourceUriRaw ->
                runCatching { Uri.parse(sourceUriRaw) }.getOrNull()?.let { add(it) }
            }
            // Copies are appended over time, so reversing tries the most recently registered copy
            // first.
            item.deviceCopyUris.asReversed().forEach { raw ->
                runCatching { Uri.parse(raw) }.getOrNull()?.let { add(it) }
            }
        }.distinctBy { it.toString() }

        for (uri in candidateUris) {
            // Content URIs from providers that fail the authority check are skipped without any
            // write attempt.
            if (!shouldAttemptOriginalLocationExport(uri)) continue
            if (writeDecryptedItemToUri(item, uri)) {
                return@withContext ExportResult(exported = true, targetUri = uri)
            }
        }

        val fallbackUri = createFallbackExportUri(item)
            ?: return@withContext ExportResult(exported = false)

        if (writeDecryptedItemToUri(item, fallbackUri)) {
            return@withContext ExportResult(exported = true, targetUri = fallbackUri)
        }

        // Removes the empty MediaStore row just inserted, so a failed export leaves no blank file
        // behind.
        runCatching { appContext.contentResolver.delete(fallbackUri, null, null) }
        ExportResult(exported = false)
    }

    /**
     * Appends the URI only if it is not already recorded for that item; the list is not re-sorted,
     * and the index is rewritten even when nothing changed or the id is unknown.
     */
    suspend fun registerDeviceCopyUri(itemId: String, targetUri: Uri): Unit = withContext(Dispatchers.IO) {
        val uriString = targetUri.toString()
        mutex.withLock {
            val updatedItems = _vaultItems.value.map { item ->
                if (item.id != itemId || uriString in item.deviceCopyUris) {
                    item
                } else {
                    item.copy(deviceCopyUris = item.deviceCopyUris + uriString)
                }
            }
            _vaultItems.value = updatedItems
            indexStore.writeAll(updatedItems)
        }
    }

    /**
     * Deletes the item's device copies immediately but never the vault entry; readyToFinalize true
     * means every tracked copy is gone and delete() can follow. An unknown id is reported as one
     * hard failure.
     */
    internal suspend fun preparePermanentDelete(itemId: String): PermanentDeletePreparation = withContext(Dispatchers.IO) {
        val item = _vaultItems.value.firstOrNull { it.id == itemId }
            ?: return@withContext PermanentDeletePreparation(
                readyToFinalize = false,
                hardFailureCount = 1
            )

        val trackedUris = trackedDeviceUris(item)
        // An item with no tracked copies can be finalized straight away.
        if (trackedUris.isEmpty()) {
            return@withContext PermanentDeletePreparation(
                readyToFinalize = true,
                deviceCopyCount = 0
            )
        }

        val deleteRequiresConsent = mutableListOf<Uri>()
        var blockedCopies = 0
        // Copies that are deleted stay deleted even when another copy later blocks the whole
        // operation.
        trackedUris.forEach { uri ->
            when (attemptDeleteTrackedUri(uri)) {
                DeleteAttemptOutcome.DELETED -> Unit
                DeleteAttemptOutcome.REQUIRES_CONSENT -> deleteRequiresConsent += uri
                DeleteAttemptOutcome.FAILED -> blockedCopies += 1
            }
        }

        // A hard failure takes precedence over pending consent, so no consent request is built
        // while any copy cannot be removed.
        if (blockedCopies > 0) {
            return@withContext PermanentDeletePreparation(
                readyToFinalize = false,
                deviceCopyCount = trackedUris.size,
                hardFailureCount = blockedCopies
            )
        }

        if (deleteRequiresConsent.isNotEmpty()) {
            // MediaStore.createDeleteRequest exists only from Android R, so below it copies
            // needing consent are counted as hard failures.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return@withContext PermanentDeletePreparation(
                    readyToFinalize = false,
                    deviceCopyCount = trackedUris.size,
                    consentRequiredCount = deleteRequiresConsent.size,
                    hardFailureCount = deleteRequiresConsent.size
                )
            }

            // Building the request can throw, e.g. for URIs MediaStore does not own; that is
            // caught and reported as failures instead of a sender.
            val systemIntent = runCatching {
                MediaStore.createDeleteRequest(appContext.contentResolver, deleteRequiresConsent).intentSender
            }.getOrNull()

            if (systemIntent == null) {
                return@withContext PermanentDeletePreparation(
                    readyToFinalize = false,
                    deviceCopyCount = trackedUris.size,
                    consentRequiredCount = deleteRequiresConsent.size,
                    hardFailureCount = deleteRequiresConsent.size
                )
            }

            // The entry is not ready yet; the caller must show this system prompt so the user can
            // approve deleting the remaining media copies.
            return@withContext PermanentDeletePreparation(
                readyToFinalize = false,
                deviceCopyCount = trackedUris.size,
                consentRequiredCount = deleteRequiresConsent.size,
                consentIntentSender = systemIntent
            )
        }

        PermanentDeletePreparation(
            readyToFinalize = true,
            deviceCopyCount = trackedUris.size
        )
    }

    /**
     * Same flow as preparePermanentDelete over the union of all selected items' copies; unknown
     * ids are ignored silently instead of counting as failures, and an empty selection is ready at
     * once.
     */
    internal suspend fun preparePermanentBulkDelete(itemIds: List<String>): PermanentDeletePreparation = withContext(Dispatchers.IO) {
        val selectedIds = itemIds.distinct()
        if (selectedIds.isEmpty()) {
            return@withContext PermanentDeletePreparation(
                readyToFinalize = true,
                deviceCopyCount = 0,
                consentRequiredCount = 0,
                consentIntentSender = null,
                hardFailureCount = 0
            )
        }

        val selectedItemSet = selectedIds.toSet()
        val items = _vaultItems.value.filter { it.id in selectedItemSet }
        // Keyed by the URI string so a copy shared by several items is attempted once, in
        // first-seen order.
        val trackedUris = linkedMapOf<String, Uri>()
        items.forEach { item ->
            trackedDeviceUris(item).forEach { uri ->
                trackedUris.putIfAbsent(uri.toString(), uri)
            }
        }

        if (trackedUris.isEmpty()) {
            return@withContext PermanentDeletePreparation(
                readyToFinalize = true,
                deviceCopyCount = 0,
                consentRequiredCount = 0,
                consentIntentSender = null,
                hardFailureCount = 0
            )
        }

        val consentRequiredUris = mutableListOf<Uri>()
        var blockedCopies = 0
        trackedUris.values.forEach { trackedUri ->
            when (attemptDeleteTrackedUri(trackedUri)) {
                DeleteAttemptOutcome.DELETED -> Unit
                DeleteAttemptOutcome.REQUIRES_CONSENT -> consentRequiredUris += trackedUri
                DeleteAttemptOutcome.FAILED -> blockedCopies += 1
            }
        }

        // Here the failure result reports consentRequiredCount 0 even if some copies would have
        // needed consent.
        if (blockedCopies > 0) {
            return@withContext PermanentDeletePreparation(
                readyToFinalize = false,
                deviceCopyCount = trackedUris.size,
                consentRequiredCount = 0,
                consentIntentSender = null,
                hardFailureCount = blockedCopies
            )
        }

        if (consentRequiredUris.isNotEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return@withContext PermanentDeletePreparation(
                    readyToFinalize = false,
                    deviceCopyCount = trackedUris.size,
                    consentRequiredCount = consentRequiredUris.size,
                    consentIntentSender = null,
                    hardFailureCount = consentRequiredUris.size
                )
            }

            val systemIntent = runCatching {
                MediaStore.createDeleteRequest(appContext.contentResolver, consentRequiredUris).intentSender
            }.getOrNull()

            if (systemIntent == null) {
                return@withContext PermanentDeletePreparation(
                    readyToFinalize = false,
                    deviceCopyCount = trackedUris.size,
                    consentRequiredCount = consentRequiredUris.size,
                    consentIntentSender = null,
                    hardFailureCount = consentRequiredUris.size
                )
            }

            return@withContext PermanentDeletePreparation(
                readyToFinalize = false,
                deviceCopyCount = trackedUris.size,
                consentRequiredCount = consentRequiredUris.size,
                consentIntentSender = systemIntent,
                hardFailureCount = 0
            )
        }

        PermanentDeletePreparation(
            readyToFinalize = true,
            deviceCopyCount = trackedUris.size,
            consentRequiredCount = 0,
            consentIntentSender = null,
            hardFailureCount = 0
        )
    }

    /**
     * Removes the encrypted file and every cached plaintext copy before dropping the index entry;
     * device copies are left alone, because the prepare methods handle those. Returns false only
     * for an unknown id, and the result of File.delete is not checked.
     */
    suspend fun delete(itemId: String): Boolean = withContext(Dispatchers.IO) {
        val existing = _vaultItems.value.firstOrNull { it.id == itemId } ?: return@withContext false

        val encryptedFile = File(encryptedDir, existing.encryptedFileName)
        if (encryptedFile.exists()) {
            encryptedFile.delete()
        }
        deleteCachedCopies(itemId)

        mutex.withLock {
            val updated = _vaultItems.value.filterNot { it.id == itemId }
            _vaultItems.value = updated
            indexStore.writeAll(updated)
        }
        true
    }

    private fun queryMetadata(uri: Uri): FileMetadata {
        // Defaults used when the provider returns no row or no such column, e.g. "import-<current
        // millis>" and size 0.
        var displayName = "import-${System.currentTimeMillis()}"
        var size = 0L
        var sourceRelativePath: String? = null
        var providedMimeType: String? = null

        val projection = mutableListOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        )
        // RELATIVE_PATH is a MediaStore column only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            projection += MediaStore.MediaColumns.RELATIVE_PATH
        }

        // A null cursor leaves every default in place; missing columns give index -1 and are
        // skipped.
        appContext.contentResolver.query(uri, projection.toTypedArray(), null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            val mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val relativePathIndex = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            } else {
                -1
            }
            if (cursor.moveToFirst()) {
                if (nameIndex != -1) {
                    // A null display name keeps the generated default rather than storing null.
                    displayName = cursor.getString(nameIndex) ?: displayName
                }
                if (sizeIndex != -1) {
                    size = cursor.getLong(sizeIndex)
                }
                if (mimeIndex != -1) {
                    providedMimeType = cursor.getString(mimeIndex)
                }
                if (relativePathIndex != -1) {
                    sourceRelativePath = cursor.getString(relativePathIndex)
                }
            }
        }

        // Order of preference: the provider's MIME column, then ContentResolver.getType, then
        // resolvedMimeType's extension lookup.
        val mimeType = providedMimeType?.trim()?.takeIf { it.isNotBlank() }
            ?: appContext.contentResolver.getType(uri)
        val resolvedMimeType = resolvedMimeType(mimeType, displayName)

        return FileMetadata(
            displayName = displayName,
            mimeType = resolvedMimeType,
            sizeBytes = size,
            sourceRelativePath = sourceRelativePath?.trim()?.takeIf { it.isNotBlank() } ?: inferSourceRelativePath(uri)
        )
    }

    /**
     * Only deviceCopyUris are tracked; sourceUri is covered because import puts the same URI in
     * both. Duplicate strings are removed and unparsable entries dropped.
     */
    internal fun trackedDeviceUris(item: VaultItem): List<Uri> {
        return item.deviceCopyUris
            .distinct()
            .mapNotNull { raw ->
                runCatching { Uri.parse(raw) }.getOrNull()
            }
    }

    /**
     * Handles only external-storage document URIs, e.g. document id "primary:DCIM/Camera/a.jpg"
     * gives "DCIM/Camera/" and "primary:a.jpg" gives null.
     */
    private fun inferSourceRelativePath(uri: Uri): String? {
        return runCatching {
            if (
                !DocumentsContract.isDocumentUri(appContext, uri) ||
                uri.authority != "com.android.externalstorage.documents"
            ) {
                // runCatching is inline, so this return exits inferSourceRelativePath itself, not
                // only the lambda.
                return null
            }

            val documentId = DocumentsContract.getDocumentId(uri)
            // Ids without a colon yield an empty path and so return null at the next check.
            val documentPath = documentId.substringAfter(":", "")
            if (!documentPath.contains("/")) return null

            val directory = documentPath.substringBeforeLast("/")
            if (directory.isBlank()) null else "$directory/"
        }.getOrNull()
    }

    /**
     * Picks the MediaStore collection from the resolved type, checking image before video, and
     * returns the first URI the resolver inserts, or null when every insert fails.
     */
    private fun createFallbackExportUri(item: VaultItem): Uri? {
        val mimeType = resolvedMimeType(item.mimeType, item.originalName)
        val (collection, defaultRelativePath) = when {
            isLikelyImageFile(mimeType, item.originalName) ->
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_PICTURES}/"

            isLikelyVideoFile(mimeType, item.originalName) ->
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_MOVIES}/"

            // MediaStore.Downloads exists only from Q; below it, other files go to the Files collection.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                MediaStore.Files.getContentUri("external") to "${Environment.DIRECTORY_DOWNLOADS}/"

            else ->
                MediaStore.Downloads.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_DOWNLOADS}/"
        }

        // From Q the item's original folder is tried before the default folder; before Q one
        // insert is made without RELATIVE_PATH, and the empty string only drives that single loop
        // pass.
        val relativePathCandidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                item.sourceRelativePath?.takeIf { it.isNotBlank() }?.let { add(it) }
                add(defaultRelativePath)
            } else {
                add("")
            }
        }

        // distinct avoids inserting twice when the original folder equals the default, e.g.
        // "Pictures/".
        for (relativePath in relativePathCandidates.distinct()) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, item.originalName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                }
            }

            // An insert that throws, e.g. for a path the collection rejects, is treated like a
            // null result and the next candidate is tried.
            val insertedUri = runCatching {
                appContext.contentResolver.insert(collection, values)
            }.getOrNull()
            if (insertedUri != null) return insertedUri
        }

        return null
    }

    /**
     * Returns false when the encrypted file is missing, the stream cannot be opened, or decryption
     * or writing throws.
     */
    private fun writeDecryptedItemToUri(item: VaultItem, targetUri: Uri): Boolean {
        val sourceFile = File(encryptedDir, item.encryptedFileName)
        if (!sourceFile.exists()) return false

        return runCatching {
            // Mode "wt" truncates the target so a shorter export does not keep trailing bytes of
            // the old content; this return exits the whole function because runCatching is inline.
            val outputStream = appContext.contentResolver.openOutputStream(targetUri, "wt") ?: return false
            outputStream.use { stream ->
                sourceFile.inputStream().use { cryptoManager.decrypt(it, stream) }
            }
            true
        }.getOrDefault(false)
    }

    /**
     * File URIs are always attempted; content URIs only when the lowercase authority avoids the
     * skip list and contains "media", "externalstorage" or "downloads"; any other scheme is
     * rejected.
     */
    private fun shouldAttemptOriginalLocationExport(uri: Uri): Boolean {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return true
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false

        val authority = uri.authority?.lowercase() ?: return false
        if (authority.isBlank()) return false

        // Skip providers that are likely read-only.
        val likelyReadOnlyProviders = listOf(
            "google.android.apps.photos",
            "google.android.apps.docs.storage",
            "com.google.android.apps.nbu.files.provider",
            "com.google.android.apps.subscriptions.red"
        )
        // Substring matching also catches longer authorities that contain a listed entry.
        if (likelyReadOnlyProviders.any { authority.contains(it) }) return false

        return authority.contains("media") || authority.contains("externalstorage") || authority.contains("downloads")
    }

    /**
     * Keeps the original extension as written, e.g. id "abc" with "clip.MP4" gives "abc.MP4" and
     * "archive.tar.gz" gives "abc.gz"; a name without a dot gives just "abc".
     */
    private fun workingFile(item: VaultItem): File {
        val ext = item.originalName.substringAfterLast('.', "")
        val outputName = if (ext.isBlank()) item.id else "${item.id}.$ext"
        return File(cacheDir, outputName)
    }

    private fun videoPreviewFile(item: VaultItem): File {
        return File(cacheDir, "${item.id}.preview.jpg")
    }

    /**
     * A zero-length file counts as absent and is decrypted again; a failed decryption returns null
     * and leaves no partial file.
     */
    private fun getOrCreateWorkingFile(item: VaultItem, encryptedFile: File): File? {
        val target = workingFile(item)
        if (target.exists() && target.length() > 0L) return target
        return if (decryptEncryptedFileToFile(encryptedFile, target)) target else null
    }

    /**
     * Decrypts the whole video into a temporary file, takes the sync frame nearest time 0 (or any
     * frame the retriever picks) and saves it as JPEG at quality 82.
     */
    private fun getOrCreateVideoPreviewFile(item: VaultItem, encryptedFile: File): File? {
        val previewFile = videoPreviewFile(item)
        if (previewFile.exists() && previewFile.length() > 0L) return previewFile

        val tempVideoFile = File(cacheDir, "${item.id}.preview.tmp")
        if (!decryptEncryptedFileToFile(encryptedFile, tempVideoFile)) {
            // Clears any stale preview so an earlier broken file is not served later.
            runCatching { previewFile.delete() }
            return null
        }

        var retriever: MediaMetadataRetriever? = null
        var frame: Bitmap? = null
        return try {
            val metadataRetriever = MediaMetadataRetriever()
            retriever = metadataRetriever
            metadataRetriever.setDataSource(tempVideoFile.absolutePath)
            frame = metadataRetriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: metadataRetriever.frameAtTime
            // Returning here still runs the finally block, so the retriever is released and the
            // temporary video deleted.
            val bitmap = frame ?: return null

            val written = runCatching {
                previewFile.outputStream().use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
                }
                true
            }.getOrDefault(false)
            // A preview is returned only if compression finished and produced bytes; otherwise the
            // partial file is removed.
            if (written && previewFile.length() > 0L) {
                previewFile
            } else {
                runCatching { previewFile.delete() }
                null
            }
        } catch (_: Exception) {
            runCatching { previewFile.delete() }
            null
        } finally {
            // The temporary plaintext video is deleted on every path, success or failure.
            runCatching { retriever?.release() }
            frame?.recycle()
            runCatching { tempVideoFile.delete() }
        }
    }

    /**
     * Catches any Throwable and deletes the partial output, so getOrCreateWorkingFile never reuses
     * half-decrypted data.
     */
    private fun decryptEncryptedFileToFile(encryptedFile: File, outputFile: File): Boolean {
        return try {
            encryptedFile.inputStream().use { encryptedInput ->
                outputFile.outputStream().use { decryptedOutput ->
                    cryptoManager.decrypt(encryptedInput, decryptedOutput)
                }
            }
            true
        } catch (_: Throwable) {
            runCatching { outputFile.delete() }
            false
        }
    }

    /**
     * File URIs are deleted directly, and a file that is already missing counts as deleted.
     * Content URIs use DocumentsContract for document URIs and ContentResolver.delete otherwise,
     * retrying with a plain delete if the first call throws.
     */
    internal fun attemptDeleteTrackedUri(uri: Uri): DeleteAttemptOutcome {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val path = uri.path ?: return DeleteAttemptOutcome.FAILED
            val file = File(path)
            if (!file.exists()) return DeleteAttemptOutcome.DELETED
            return if (file.delete()) DeleteAttemptOutcome.DELETED else DeleteAttemptOutcome.FAILED
        }

        val deleted = runCatching {
            if (DocumentsContract.isDocumentUri(appContext, uri)) {
                DocumentsContract.deleteDocument(appContext.contentResolver, uri)
            } else {
                appContext.contentResolver.delete(uri, null, null) > 0
            }
        }.getOrElse {
            runCatching {
                appContext.contentResolver.delete(uri, null, null) > 0
            }.getOrDefault(false)
        }

        // When no row was reported deleted, the URI is probed; a definite "not found" also counts
        // as deleted.
        if (deleted) return DeleteAttemptOutcome.DELETED

        val existenceState = contentUriExists(uri)
        if (existenceState == false) return DeleteAttemptOutcome.DELETED

        // Only media-provider content URIs on Android R or later can be routed to a consent
        // request; everything else that remains is a hard failure.
        val isMediaUri = uri.scheme == ContentResolver.SCHEME_CONTENT
            && uri.authority?.contains("media") == true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isMediaUri) {
            return DeleteAttemptOutcome.REQUIRES_CONSENT
        }

        return DeleteAttemptOutcome.FAILED
    }

    /**
     * Three-valued: true when present, false when definitely gone, null when unknown. A query with
     * a row gives true; an empty or null cursor gives false.
     */
    private fun contentUriExists(uri: Uri): Boolean? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null

        val queryResult = runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> cursor.moveToFirst() }
                ?: false
        }.getOrNull()
        if (queryResult != null) return queryResult

        // Reached only when the query itself threw; a successful open means present,
        // FileNotFoundException or IllegalArgumentException means gone, and any other error means
        // unknown.
        return runCatching {
            appContext.contentResolver.openFileDescriptor(uri, "r")?.use { _ -> }
            true
        }.getOrElse { throwable ->
            if (throwable is FileNotFoundException || throwable is IllegalArgumentException) {
                false
            } else {
                null
            }
        }
    }

    private fun deleteCachedCopies(itemId: String) {
        if (!cacheDir.exists()) return
        // Matches "<id>" and "<id>.*", which covers the working file, "<id>.preview.jpg" and
        // "<id>.preview.tmp".
        cacheDir.listFiles()
            ?.filter { it.name == itemId || it.name.startsWith("$itemId.") }
            ?.forEach { it.delete() }
    }

    /**
     * Keeps a raw type only if it is non-blank, not the generic "application/octet-stream" and
     * contains "/". Otherwise it resolves by lowercase extension, e.g. null with "IMG.HEIC" looks
     * up "heic" and falls back to "image/heic".
     */
    private fun resolvedMimeType(rawMimeType: String?, fileName: String): String {
        val normalized = rawMimeType?.trim().orEmpty()
        if (normalized.isNotBlank() && normalized != "application/octet-stream" && normalized.contains("/")) {
            return normalized
        }

        val extension = fileName.substringAfterLast('.', "").lowercase()
        if (extension.isBlank()) return "application/octet-stream"

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: fallbackMimeTypeForExtension(extension)
            ?: "application/octet-stream"
    }

    /**
     * Consulted only when MimeTypeMap returns null for the extension.
     */
    private fun fallbackMimeTypeForExtension(extension: String): String? {
        return when (extension.lowercase()) {
            "3gp" -> "video/3gpp"
            "m4v" -> "video/x-m4v"
            "mkv" -> "video/x-matroska"
            "mov" -> "video/quicktime"
            "heic" -> "image/heic"
            else -> null
        }
    }

    /**
     * The extension list lets a generic type such as "application/octet-stream" still be exported
     * into the video collection.
     */
    private fun isLikelyVideoFile(mimeType: String, fileName: String): Boolean {
        if (mimeType.startsWith("video/")) return true
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return extension in setOf("mp4", "mov", "m4v", "3gp", "webm", "mkv", "avi", "mpeg", "mpg", "ts", "mts")
    }

    /**
     * Checked before isLikelyVideoFile in createFallbackExportUri, so a name matching both lists
     * goes to Pictures.
     */
    private fun isLikelyImageFile(mimeType: String, fileName: String): Boolean {
        if (mimeType.startsWith("image/")) return true
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return extension in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
    }

    /**
     * Collapses whitespace runs to one space, maps blank to "Main" and cuts to 32 characters, e.g.
     * "  a \t b " gives "a b".
     */
    private fun normalizeFolderName(raw: String): String {
        val compact = raw.trim().replace(Regex("\\s+"), " ")
        val safe = if (compact.isBlank()) "Main" else compact
        return safe.take(MAX_FOLDER_NAME_LENGTH)
    }

    /**
     * The first spelling seen for each lowercase key wins, "Main" is added if absent, and the
     * result sorts "Main" first then case-insensitively, e.g. ["Main", "trips"] plus ["Trips",
     * "Art"] gives ["Main", "Art", "trips"].
     */
    private fun mergeFolderNames(current: List<String>, additional: List<String>): List<String> {
        val byLowerCase = linkedMapOf<String, String>()
        (current + additional)
            .map(::normalizeFolderName)
            .forEach { name ->
                val key = name.lowercase()
                if (key !in byLowerCase) {
                    byLowerCase[key] = name
                }
            }

        val merged = byLowerCase.values.toMutableList()
        if (merged.none { it.equals("Main", ignoreCase = true) }) {
            merged += "Main"
        }

        return merged
            .distinctBy { it.lowercase() }
            .sortedWith(compareBy<String> { if (it == "Main") 0 else 1 }.thenBy { it.lowercase() })
    }

    /**
     * Result of one attempt to remove a tracked device copy; the prepare methods map DELETED to
     * nothing, REQUIRES_CONSENT to the consent list and FAILED to a hard failure.
     */
    internal enum class DeleteAttemptOutcome {
        DELETED,
        REQUIRES_CONSENT,
        FAILED
    }

    companion object {
        private const val VAULT_DIR_NAME = "vault"
        private const val ENCRYPTED_DIR_NAME = "encrypted"
        private const val SHARED_CACHE_DIR_NAME = "shared"
        /**
         * Applied after whitespace collapsing, so the limit counts the cleaned name.
         */
        private const val MAX_FOLDER_NAME_LENGTH = 32
    }
}
