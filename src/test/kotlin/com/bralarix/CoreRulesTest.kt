/*
 * Robolectric tests that pin down rules of CryptoManager, PasscodeManager, the index and folder
 * stores, VaultRepository and AppViewModel, using real files under the app's filesDir.
 * TestHost.reset() runs before each test. View models come from one ViewModelStore, which is
 * cleared after each test before the main looper is drained. The view-model tests poll with
 * waitFor, which idles the main looper on each round because posted main-thread work runs only
 * when the test idles it. messagesOf collects ShowMessage texts so the tests can assert on what
 * the user would be told.
 */
package com.bralarix

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.bralarix.data.model.VaultItem
import com.bralarix.data.storage.VaultFolderStore
import com.bralarix.data.storage.VaultIndexStore
import com.bralarix.data.storage.VaultPreferences
import com.bralarix.security.CryptoManager
import com.bralarix.security.PasscodeManager
import com.bralarix.ui.AppEvent
import com.bralarix.ui.AppViewModel
import com.bralarix.vault.VaultRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules of the crypto, passcode, stores, repository and view model, each test failing when its rule breaks. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * Read on every access, so each use gets the application from ApplicationProvider.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The stores and repository in these tests are expected to keep their files under this
     * directory, including encrypted/, index.json and folders.json.
     */
    private val vaultDir get() = File(app.filesDir, "vault")

    /**
     * A single store lets tearDown clear every view model created by viewModel() in one call.
     */
    private val viewModels = ViewModelStore()

    @Before fun setUp() = TestHost.reset()

    /** Clears the view models as the system would, so no work of theirs outlives the test. */
    @After fun tearDown() {
        // clear() calls each view model's onCleared and cancels its viewModelScope. Idling
        // afterwards runs any main-thread work queued by that cancellation.
        viewModels.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Wraps the stream API of CryptoManager so tests can work on byte arrays. decrypt below does
     * the same in reverse.
     */
    private fun encrypt(crypto: CryptoManager, data: ByteArray) =
        ByteArrayOutputStream().also { crypto.encrypt(ByteArrayInputStream(data), it) }.toByteArray()

    private fun decrypt(crypto: CryptoManager, data: ByteArray) =
        ByteArrayOutputStream().also { crypto.decrypt(ByteArrayInputStream(data), it) }.toByteArray()

    /**
     * Writes the bytes into filesDir so a file URI can point at a real source for import and
     * export.
     */
    private fun sourceFile(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }

    /**
     * Builds a plain-text item whose names are derived from id. Only id, folder and creation time
     * change between calls.
     */
    private fun item(id: String, folder: String, createdAt: Long) =
        VaultItem(id, "$id.txt", "text/plain", 1, "$id.qv", createdAt, folderName = folder)

    // --- CryptoManager ---

    @Test fun cryptoRoundTripsWithFreshIvAndKeyKeptInKeystore() {
        // Seeded random data gives the same 200000 bytes on every run, which is large enough to
        // span many stream buffers.
        val plain = Random(1).nextBytes(200_000)
        val first = encrypt(CryptoManager(), plain)
        val second = encrypt(CryptoManager(), plain)
        // Two encryptions of the same plaintext must differ, which is how the test sees a fresh IV
        // per call.
        assertFalse(first.contentEquals(second))
        // A new instance (as after a restart) finds the same key by its alias.
        assertArrayEquals(plain, decrypt(CryptoManager(), first))
        // Both payloads decrypt with separate new instances, so neither depends on the instance
        // that wrote it.
        assertArrayEquals(plain, decrypt(CryptoManager(), second))
    }

    @Test fun cryptoRefusesTamperedPayload() {
        val crypto = CryptoManager()
        val payload = encrypt(crypto, "secret bytes".toByteArray())
        // Flips the lowest bit of the fifth byte from the end. Decryption must then throw rather
        // than return altered bytes.
        val tampered = payload.copyOf().also { it[it.size - 5] = (it[it.size - 5].toInt() xor 1).toByte() }
        assertThrows(Exception::class.java) { decrypt(crypto, tampered) }
        // Empty input must fail with IllegalArgumentException specifically, not some other
        // exception.
        assertThrows(IllegalArgumentException::class.java) { decrypt(crypto, ByteArray(0)) }
    }

    // --- PasscodeManager ---

    @Test fun passcodeCreateVerifyAndChange() = runBlocking<Unit> {
        // New preferences start with no passcode, so verification fails before anything is
        // created.
        val manager = PasscodeManager(VaultPreferences(app))
        assertFalse(manager.hasPasscode())
        assertFalse(manager.verifyPasscode("1234"))
        manager.createPasscode("1234")
        assertTrue(manager.hasPasscode())
        assertTrue(manager.verifyPasscode("1234"))
        assertFalse(manager.verifyPasscode("1235"))
        // A wrong current passcode makes changePasscode return false and leaves the old passcode
        // working.
        assertFalse(manager.changePasscode("9999", "5678"))
        assertTrue(manager.verifyPasscode("1234"))
        assertTrue(manager.changePasscode("1234", "5678"))
        assertTrue(manager.verifyPasscode("5678"))
        // After a change the old passcode must no longer verify.
        assertFalse(manager.verifyPasscode("1234"))
    }

    @Test fun tooShortPasscodeThrowsAndKeepsTheOldOne() = runBlocking<Unit> {
        val manager = PasscodeManager(VaultPreferences(app))
        // createPasscode suspends, so it is run with runBlocking inside the lambda. Three
        // characters is one short of the four-character minimum.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.createPasscode("123") } }
        assertFalse(manager.hasPasscode())
        manager.createPasscode("1234")
        // A too-short new passcode throws during change, and the checks below show the old
        // passcode survives.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.changePasscode("1234", "567") } }
        assertTrue(manager.verifyPasscode("1234"))
        assertFalse(manager.verifyPasscode("567"))
    }

    // --- Stores ---

    @Test fun storesWriteReadAndReadMissingOrBlankFileAsEmpty() = runBlocking<Unit> {
        val indexStore = VaultIndexStore(vaultDir)
        val folderStore = VaultFolderStore(vaultDir)
        // A store whose file does not exist yet reads as an empty list.
        assertEquals(emptyList<VaultItem>(), indexStore.readAll())
        assertEquals(emptyList<String>(), folderStore.readAll())

        // Giving one item deviceCopyUris checks that this optional list survives the round trip.
        val items = listOf(item("a", "Main", 2).copy(deviceCopyUris = listOf("file:///x")), item("b", "Work", 1))
        assertTrue(indexStore.writeAll(items))
        assertTrue(folderStore.writeAll(listOf("Main", "Work")))
        // New store instances read back equal values, so the data came from disk and not only from
        // the first instances.
        assertEquals(items, VaultIndexStore(vaultDir).readAll())
        assertEquals(listOf("Main", "Work"), VaultFolderStore(vaultDir).readAll())

        // Whitespace-only and empty files must read as empty lists, not throw.
        File(vaultDir, "index.json").writeText("  \n")
        File(vaultDir, "folders.json").writeText("")
        assertEquals(emptyList<VaultItem>(), indexStore.readAll())
        assertEquals(emptyList<String>(), folderStore.readAll())
    }

    // --- VaultRepository ---

    @Test fun repositoryImportsDecryptsExportsToOriginalAndDeletes() = runBlocking<Unit> {
        val plain = Random(2).nextBytes(50_000)
        val source = sourceFile("source.bin", plain)
        // initialize() is called before use, as every repository test here does.
        val repo = VaultRepository(app, CryptoManager()).apply { initialize() }

        val item = repo.importFromUri(Uri.fromFile(source))
        val encrypted = File(vaultDir, "encrypted/${item.encryptedFileName}")
        assertTrue(encrypted.exists())
        // The stored file must not equal the plaintext, so encryption really happened.
        assertFalse(encrypted.readBytes().contentEquals(plain))
        assertEquals(listOf(item), VaultIndexStore(vaultDir).readAll())

        // The temporary file must hold the exact original bytes.
        val decrypted = repo.decryptToTemporaryFile(item.id)
        assertArrayEquals(plain, decrypted.file.readBytes())

        // The source is overwritten first, so a matching byte check below proves the export wrote
        // the original content back.
        source.writeBytes("overwritten".toByteArray())
        val result = repo.exportToOriginalLocation(item.id)
        assertTrue(result.exported)
        assertEquals(Uri.fromFile(source), result.targetUri)
        assertArrayEquals(plain, source.readBytes())

        // Delete must clear the in-memory list, the index, the encrypted file and the temporary
        // decrypted copy.
        assertTrue(repo.delete(item.id))
        assertEquals(emptyList<VaultItem>(), repo.vaultItems.value)
        assertEquals(emptyList<VaultItem>(), VaultIndexStore(vaultDir).readAll())
        assertFalse(encrypted.exists())
        assertFalse(decrypted.file.exists())
        // Decrypting a deleted id throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { repo.decryptToTemporaryFile(item.id) } }
    }

    @Test fun initializeNormalisesAndMergesFolderNamesAndRewritesStores() = runBlocking<Unit> {
        // Item folders cover three cases: inner and outer spaces to collapse, a blank name, and a
        // plain name.
        VaultIndexStore(vaultDir).writeAll(
            listOf(item("a", "  alpha   beta ", 3), item("b", "   ", 2), item("c", "Zeta", 1))
        )
        // " Photos  " and "PHOTOS" differ only in case and spacing, so they should merge into a
        // single folder.
        VaultFolderStore(vaultDir).writeAll(listOf("Zeta", " Photos  ", "PHOTOS"))
        val repo = VaultRepository(app, CryptoManager()).apply { initialize() }

        // Main comes first and the rest sort ignoring case: "alpha beta", "Photos", "Zeta". The
        // first spelling of Photos is kept, and the blank item folder becomes Main.
        val expectedFolders = listOf("Main", "alpha beta", "Photos", "Zeta")
        assertEquals(expectedFolders, repo.folderNames.value)
        // initialize also rewrites the folder store with the normalised list.
        assertEquals(expectedFolders, VaultFolderStore(vaultDir).readAll())
        val expectedItemFolders = mapOf("a" to "alpha beta", "b" to "Main", "c" to "Zeta")
        assertEquals(expectedItemFolders, repo.vaultItems.value.associate { it.id to it.folderName })
        // Normalised item folders are written back to the index as well, not only kept in memory.
        assertEquals(expectedItemFolders, VaultIndexStore(vaultDir).readAll().associate { it.id to it.folderName })
    }

    @Test fun createFolderRefusesDuplicateAndMoveCountsOnlyItemsThatMoved() = runBlocking<Unit> {
        val repo = VaultRepository(app, CryptoManager()).apply { initialize() }
        val a = repo.importFromUri(Uri.fromFile(sourceFile("a.bin", byteArrayOf(1))))
        val b = repo.importFromUri(Uri.fromFile(sourceFile("b.bin", byteArrayOf(2))))

        assertTrue(repo.createFolder("Photos"))
        // A duplicate is detected after trimming and ignoring case, so "  photos " is refused.
        assertFalse(repo.createFolder("  photos "))
        assertEquals(listOf("Main", "Photos"), repo.folderNames.value)
        assertEquals(listOf("Main", "Photos"), VaultFolderStore(vaultDir).readAll())

        assertEquals(1, repo.moveItemsToFolder(listOf(a.id), "Photos"))
        // Only items whose folder actually changes are counted. a is already in Photos, b moves,
        // and the repeated a and the unknown id add nothing, so the result is 1.
        assertEquals(1, repo.moveItemsToFolder(listOf(a.id, b.id, a.id, "missing"), "Photos"))
        // Both items are already in Photos, so nothing moves and the count is 0.
        assertEquals(0, repo.moveItemsToFolder(listOf(a.id, b.id), "Photos"))
        assertEquals(setOf("Photos"), VaultIndexStore(vaultDir).readAll().map { it.folderName }.toSet())
    }

    // --- AppViewModel ---

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The wait gives up after 15 seconds. The 10 ms sleep lets background threads make
        // progress between looper idles.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /** A view model whose settings are loaded and whose repository finished initialize(). */
    private fun viewModel(): AppViewModel = ViewModelProvider(viewModels, AndroidViewModelFactory(app))[AppViewModel::class.java].also { vm ->
        waitFor("initial load") { !vm.uiState.value.isLoading && File(vaultDir, "folders.json").exists() }
    }

    private fun messagesOf(vm: AppViewModel): MutableList<String> {
        val messages = mutableListOf<String>()
        // The collector runs on the main dispatcher, so it advances only when the looper idles.
        // The idle below starts it before the test triggers any event.
        CoroutineScope(Dispatchers.Main).launch {
            vm.events.collect { if (it is AppEvent.ShowMessage) messages += it.text }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return messages
    }

    @Test fun lockTimeoutLocksAtTheTimeoutAndExternalFlowSkipsOneLock() {
        val vm = viewModel()
        vm.createPasscode("1234", "1234", false)
        waitFor("unlocked with passcode") { vm.uiState.value.run { hasPasscode && isUnlocked && !isLoading } }
        // Timestamps below are built from whatever timeout the view model reports, so the test
        // does not depend on its default value.
        val timeoutMs = vm.uiState.value.lockTimeoutSeconds * 1000L

        vm.onAppForegrounded(10 * timeoutMs) // no recorded background
        // A foreground event with no recorded background time must not lock.
        assertTrue(vm.uiState.value.isUnlocked)
        vm.onAppBackgrounded(1_000)
        // Coming back one millisecond before the timeout has passed keeps the vault unlocked.
        vm.onAppForegrounded(1_000 + timeoutMs - 1)
        assertTrue(vm.uiState.value.isUnlocked)

        // This arms a skip that lets the next lock check pass once.
        vm.markExternalActivityFlow()
        vm.onAppForegrounded(10 * timeoutMs) // no background: the skip stays armed
        vm.onAppBackgrounded(0)
        // This background-then-foreground cycle is well past the timeout but uses up the skip, so
        // the vault stays unlocked.
        vm.onAppForegrounded(10 * timeoutMs)
        assertTrue(vm.uiState.value.isUnlocked)

        vm.onAppBackgrounded(0)
        // Away for exactly timeoutMs locks, so the limit is inclusive.
        vm.onAppForegrounded(timeoutMs)
        assertFalse(vm.uiState.value.isUnlocked)
    }

    @Test fun createFolderValidatesNameAfterCollapsingWhitespace() {
        val vm = viewModel()
        val messages = messagesOf(vm)
        // Each name is invalid for one reason. The first is blank. The second collapses to 30 A's,
        // a space and BC, which is 33 characters. The rest each contain one forbidden character
        // between "a" and "b".
        val invalid = listOf("   ", "A".repeat(30) + "   BC") + "/\\:*?\"<>|".map { "a${it}b" }
        invalid.forEach(vm::createFolder)
        // Twenty-eight A's, five spaces and BCD collapse to 32 characters, exactly the maximum, so
        // this name is accepted.
        val long = "A".repeat(28) + "     BCD"
        vm.createFolder("  My   Docs ")
        vm.createFolder(long)
        // Every call yields exactly one message: one error for each invalid name plus two success
        // messages.
        waitFor("all messages") { messages.size == invalid.size + 2 }

        val error = "Folder name must be 1-32 characters and cannot include / \\ : * ? \" < > |"
        // Every invalid name must give the same fixed error text.
        assertEquals(invalid.size, messages.count { it == error })
        val collapsedLong = "A".repeat(28) + " BCD"
        assertTrue(messages.containsAll(listOf("Folder \"My Docs\" created.", "Folder \"$collapsedLong\" created.")))
        // The new folders sort after Main ignoring case, so the A... name comes before "My Docs".
        waitFor("folders listed") { vm.uiState.value.folderNames == listOf("Main", collapsedLong, "My Docs") }
    }

    @Test fun exportRemovalReportsCountsAndRemovesOnlyExportedItems() {
        val vm = viewModel()
        val messages = messagesOf(vm)
        val kept = sourceFile("kept.bin", byteArrayOf(1, 2, 3))
        val lost = sourceFile("lost.bin", byteArrayOf(4, 5, 6))
        vm.queueOrImport(listOf(Uri.fromFile(kept), Uri.fromFile(lost)))
        waitFor("imports") { vm.uiState.value.run { vaultItems.size == 2 && !importRunning } }
        val items = vm.uiState.value.vaultItems
        val exported = items.single { it.sourceUri == Uri.fromFile(kept).toString() }
        val broken = items.single { it.sourceUri == Uri.fromFile(lost).toString() }
        // Removing this encrypted file makes the second item's export fail while the first
        // succeeds.
        assertTrue(File(vaultDir, "encrypted/${broken.encryptedFileName}").delete())

        vm.exportItems(listOf(exported.id, broken.id), removeFromVaultAfterExport = true)
        waitFor("export message") { messages.any { it.startsWith("Export") } }
        // The summary counts the attempts and only the removals that followed a successful export.
        assertEquals(listOf("Exported 1 of 2 file(s); removed 1 from vault."), messages.filter { it.startsWith("Export") })
        // Only the item whose export failed stays in the vault.
        waitFor("vault update") { vm.uiState.value.run { !exportRunning && vaultItems.map { it.id } == listOf(broken.id) } }
    }

    @Test fun cancelledExportStopsBeforeRemovingAndSaysSo() {
        val vm = viewModel()
        val messages = messagesOf(vm)
        vm.queueOrImport(listOf(sourceFile("one.bin", byteArrayOf(1)), sourceFile("two.bin", byteArrayOf(2))).map(Uri::fromFile))
        waitFor("imports") { vm.uiState.value.run { vaultItems.size == 2 && !importRunning } }

        // The vault's lock is held, so the export cannot run to its end before it is cancelled.
        runBlocking { vm.repository.mutex.lock() }
        vm.exportItems(vm.uiState.value.vaultItems.map { it.id }, removeFromVaultAfterExport = true)
        // exportRunning must already be true when exportItems returns, before any background work.
        assertTrue(vm.uiState.value.exportRunning)
        vm.cancelExport()
        // Cancelling must clear exportRunning and send a message even though the lock is still
        // held.
        waitFor("export state reset") { !vm.uiState.value.exportRunning && messages.any { it.startsWith("Export") } }
        // Unlocking only after the cancel lets any leftover work continue, and the count check
        // below shows nothing was removed.
        vm.repository.mutex.unlock()
        assertEquals(listOf("Export canceled."), messages.filter { it.startsWith("Export") })
        assertEquals(2, vm.uiState.value.vaultItems.size)
    }
}
