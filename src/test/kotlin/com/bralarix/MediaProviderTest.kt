package com.bralarix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.bralarix.TestHost.context
import com.bralarix.TestHost.enterPasscodeAndVerify
import com.bralarix.TestHost.importThroughPicker
import com.bralarix.TestHost.itemAction
import com.bralarix.TestHost.mediaBacking
import com.bralarix.TestHost.mediaFile
import com.bralarix.TestHost.vaultWith
import com.bralarix.TestHost.waitFor
import com.bralarix.TestHost.waitForMessage
import com.bralarix.data.model.VaultItem
import com.bralarix.data.storage.VaultIndexStore
import com.bralarix.stubs.MediaStoreStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Export fallback and permanent delete through the device's media provider, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class MediaProviderTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by each test from vaultWith, and answerConsent reads it, so a test must assign it before
     * asking for consent.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val resolver get() = context.contentResolver
    private val denied = "Permanent delete canceled. Permission to remove device copies was denied."

    @Before fun setUp() = TestHost.reset()

    @After fun tearDown() = TestHost.finish()

    /**
     * Reads the whole index the app keeps under filesDir/vault and keeps only entries with one of
     * the given names. An empty result means the item left the vault; a size of 1 means it stayed.
     */
    private fun index(vararg names: String): List<VaultItem> =
        runBlocking { VaultIndexStore(File(context.filesDir, "vault")).readAll() }.filter { it.originalName in names }

    /** A camera photo holding [bytes], owned by another app unless [owner] is null (this app). */
    private fun photo(name: String, bytes: ByteArray, owner: String? = "com.other.camera") =
        mediaFile(name, "image/jpeg", bytes, owner)

    /**
     * A null cursor fails the assertion here. On an empty cursor moveToFirst gives false, so a
     * deleted row reads as absent.
     */
    private fun exists(uri: Uri) = resolver.query(uri, null, null, null, null)!!.use { it.moveToFirst() }

    /** Answers the consent request the app started; returns the uris it asks to delete. */
    private fun answerConsent(granted: Boolean): Set<Uri> {
        var asked: Intent? = null
        // Polls until the activity has started a request for result; peeking leaves the request
        // queued.
        compose.waitFor("the consent request") {
            scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            asked != null
        }
        scenario.onActivity {
            // Takes the request off the queue, so a later call, or the own-copy test's check that
            // nothing is pending, does not see it again.
            shadowOf(it).nextStartedActivityForResult
            // RESULT_CANCELED stands for the user refusing; no data intent is sent back either
            // way.
            shadowOf(it).receiveResult(asked, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        assertEquals(MediaStoreStub.ACTION_REQUEST_DELETE, asked!!.action)
        // Compared as a set by the callers, so the order in which the app lists the uris doesn't
        // matter.
        return asked!!.getParcelableArrayListExtra(MediaStoreStub.EXTRA_URIS, Uri::class.java)!!.toSet()
    }

    private fun closeDialog() {
        // After a refused consent, closes any dialog still showing Cancel so that the next item
        // menu or Delete button can be reached; with no such node it does nothing.
        if (compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Cancel").performClick()
    }

    private fun waitGone(vararg names: String) = compose.waitFor("${names.toList()} to leave the list") {
        // Rows are found by their action button's content description, so a name counts as gone
        // once no such button is left.
        names.all { compose.onAllNodes(hasContentDescription("Actions for $it")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun exportOfForeignOriginalLandsInNewAppOwnedEntry() {
        val bytes = "sunset pixels".toByteArray()
        val source = photo("sunset.jpg", bytes)
        scenario = compose.vaultWith(source)
        compose.itemAction("sunset.jpg", "Export")
        compose.onNodeWithText("Export").performClick()
        compose.waitForMessage("File exported back to your device.")

        // The first device copy is the imported original and the last is the entry the export
        // created.
        val copies = index("sunset.jpg").single().deviceCopyUris.map(Uri::parse)
        assertEquals(source, copies.first())
        val exported = copies.last()
        assertArrayEquals(bytes, resolver.openInputStream(exported)!!.use { it.readBytes() })
        resolver.openOutputStream(exported, "wa")!!.close() // the app owns it
        // The foreign original still holds its bytes, so the export wrote a copy rather than into
        // the other app's photo.
        assertArrayEquals(bytes, mediaBacking(source).readBytes())
    }

    @Test fun permanentDeleteOfOwnCopyRemovesCopyAndVaultEntry() {
        // owner = null makes this app the owner, so the delete needs no consent, and the test
        // later checks that no request was started.
        val source = photo("own.jpg", "mine".toByteArray(), owner = null)
        scenario = compose.vaultWith(source)
        compose.itemAction("own.jpg", "Delete permanently")
        // The passcode openNewVault stores by default must be entered again before a permanent
        // delete.
        compose.enterPasscodeAndVerify("2468")
        compose.waitForMessage("Permanently deleted from vault and device.")
        waitGone("own.jpg")
        assertFalse(exists(source))
        assertTrue(index("own.jpg").isEmpty())
        scenario.onActivity { assertEquals(null, shadowOf(it).peekNextStartedActivityForResult()) }
        compose.onNodeWithText("Confirm permanent delete").assertDoesNotExist()
    }

    @Test fun permanentDeleteOfForeignCopyAsksConsent() {
        val source = photo("theirs.jpg", "theirs".toByteArray())
        scenario = compose.vaultWith(source)
        compose.itemAction("theirs.jpg", "Delete permanently")
        compose.enterPasscodeAndVerify("2468")
        // First round refuses consent: both the vault entry and the device row must survive.
        assertEquals(setOf(source), answerConsent(granted = false))
        compose.waitForMessage(denied)
        assertEquals(1, index("theirs.jpg").size)
        assertTrue(exists(source))

        closeDialog()
        compose.itemAction("theirs.jpg", "Delete permanently")
        compose.enterPasscodeAndVerify("2468")
        assertEquals(setOf(source), answerConsent(granted = true))
        compose.waitForMessage("Permanently deleted from vault and device.")
        waitGone("theirs.jpg")
        assertTrue(index("theirs.jpg").isEmpty())
    }

    @Test fun bulkPermanentDeleteOfForeignCopiesAsksConsent() {
        val a = photo("a.jpg", "aaa".toByteArray())
        val b = photo("b.jpg", "bbb".toByteArray())
        scenario = compose.vaultWith(a, b)
        // A long press starts selection; the plain click then adds b.jpg, and Delete acts on both.
        compose.onNodeWithText("a.jpg").performTouchInput { longClick() }
        compose.onNodeWithText("b.jpg").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.enterPasscodeAndVerify("2468")
        // Both uris come in one request, answered once for the whole selection.
        assertEquals(setOf(a, b), answerConsent(granted = false))
        compose.waitForMessage(denied)
        // index matches either name, so 2 means neither entry was removed.
        assertEquals(2, index("a.jpg", "b.jpg").size)

        closeDialog()
        compose.onNodeWithText("Delete").performClick()
        compose.enterPasscodeAndVerify("2468")
        assertEquals(setOf(a, b), answerConsent(granted = true))
        compose.waitForMessage("Permanently deleted 2 file(s) from vault and device.")
        waitGone("a.jpg", "b.jpg")
        assertTrue(index("a.jpg", "b.jpg").isEmpty())

        // The next selection opens no leftover confirmation.
        compose.importThroughPicker(scenario, "Files", listOf(photo("c.jpg", "ccc".toByteArray())))
        compose.waitForMessage("Imported 1 file(s)", substring = true)
        compose.onNodeWithText("c.jpg").performTouchInput { longClick() }
        // Selection starts fresh after the bulk delete: only c.jpg is selected and no confirmation
        // opens.
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("Confirm permanent delete").assertDoesNotExist()
    }
}
