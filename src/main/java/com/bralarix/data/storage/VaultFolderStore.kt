/*
 * Persists a list of folder names as a JSON array in folders.json under the vault root directory.
 * readAll and writeAll both run on the IO dispatcher and hold the same mutex, so within one
 * instance a read cannot interleave with a write. writeAll writes the whole list to folders.tmp
 * and then moves it over folders.json.
 */
package com.bralarix.data.storage

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class VaultFolderStore(
    private val vaultRootDir: File
) {
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }
    /**
     * The lock belongs to this instance only, so two stores on the same directory do not exclude
     * each other.
     */
    private val mutex = Mutex()

    private val foldersFile: File
        get() = File(vaultRootDir, "folders.json")

    suspend fun readAll(): List<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A missing or blank file reads as an empty list instead of reaching the decoder.
            if (!foldersFile.exists()) return@withLock emptyList()
            val text = foldersFile.readText()
            if (text.isBlank()) return@withLock emptyList()
            json.decodeFromString(ListSerializer(String.serializer()), text)
        }
    }

    suspend fun writeAll(folders: List<String>): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            vaultRootDir.mkdirs()
            // Write to a temporary file first, then replace the existing file with it.
            val tempFile = File(vaultRootDir, "folders.tmp")
            tempFile.writeText(json.encodeToString(ListSerializer(String.serializer()), folders))
            if (foldersFile.exists()) {
                foldersFile.delete()
            }
            // writeAll returns renameTo's result; false means the temp file did not become
            // folders.json.
            tempFile.renameTo(foldersFile)
        }
    }
}
