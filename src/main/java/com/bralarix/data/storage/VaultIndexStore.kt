/*
 * Persists the vault's item list as a JSON array of VaultItem in index.json under the vault root
 * directory. readAll and writeAll both run on the IO dispatcher and hold one shared mutex, so
 * within one instance reads and writes of the index cannot interleave. writeAll encodes the full
 * list into index.tmp and then moves it over index.json.
 */
package com.bralarix.data.storage

import com.bralarix.data.model.VaultItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class VaultIndexStore(
    private val vaultRootDir: File
) {
    /**
     * Unknown keys are skipped, so stored items carrying fields VaultItem lacks still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }
    private val mutex = Mutex()

    private val indexFile: File
        get() = File(vaultRootDir, "index.json")

    suspend fun readAll(): List<VaultItem> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A missing or blank index reads as no items instead of a decode error.
            if (!indexFile.exists()) return@withLock emptyList()
            val text = indexFile.readText()
            if (text.isBlank()) return@withLock emptyList()
            json.decodeFromString(
                ListSerializer(VaultItem.serializer()),
                text
            )
        }
    }

    suspend fun writeAll(items: List<VaultItem>): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            vaultRootDir.mkdirs()
            // Write to a temporary file first, then replace the existing file with it.
            val tempFile = File(vaultRootDir, "index.tmp")
            tempFile.writeText(json.encodeToString(ListSerializer(VaultItem.serializer()), items))
            if (indexFile.exists()) {
                indexFile.delete()
            }
            // The method's Boolean result is this rename's outcome; false means index.json was not
            // replaced by the temp file.
            tempFile.renameTo(indexFile)
        }
    }
}
