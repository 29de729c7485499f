/*
 * UI tests that start MainActivity through TestHost helpers and drive the Compose screen the way a
 * user would. Each test covers one task: passcode setup, auto-lock, biometric unlock, import,
 * incoming shares, browsing, open, share, export, folders, settings and selection. Every test runs
 * at a fixed 800x1280 dp screen. awayFor stops the activity, advances Robolectric's clock and
 * resumes it, which is how the lock timeout is reached. nextStarted reads launched intents from
 * the shadow application.
 */
package com.bralarix

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.bralarix.TestHost.context
import com.bralarix.TestHost.createPasscode
import com.bralarix.TestHost.enterPasscodeAndVerify
import com.bralarix.TestHost.importThroughPicker
import com.bralarix.TestHost.itemAction
import com.bralarix.TestHost.mediaBacking
import com.bralarix.TestHost.mediaFile
import com.bralarix.TestHost.openNewVault
import com.bralarix.TestHost.unlock
import com.bralarix.TestHost.vaultWith
import com.bralarix.TestHost.waitFor
import com.bralarix.TestHost.waitForMessage
import com.bralarix.TestHost.waitForText
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** One test a job, each started from MainActivity and driven through the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class JobsTest {
    /**
     * An empty rule launches no activity itself. Tests start one through TestHost or
     * ActivityScenario, and the rule drives whatever Compose content is shown.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Called before every test.
     */
    @Before fun setUp() = TestHost.reset()

    /**
     * Called after every test.
     */
    @After fun tearDown() = TestHost.finish()

    /**
     * A media file with MIME type text/plain whose content is the UTF-8 bytes of body.
     */
    private fun text(name: String, body: String) = mediaFile(name, "text/plain", body.toByteArray())

    private fun ActivityScenario<MainActivity>.awayFor(duration: Duration) {
        // CREATED is the stopped state, so the app sees itself go to the background.
        moveToState(Lifecycle.State.CREATED)
        // Advancing the shadow clock is what makes the absence appear to last the given duration.
        ShadowSystemClock.advanceBy(duration)
        moveToState(Lifecycle.State.RESUMED)
    }

    /** The auto-lock hides the open dialog showing [text]; it returns after unlock. */
    private fun ActivityScenario<MainActivity>.dialogWaitsForUnlock(text: String) {
        // Five minutes away, which these tests count on to lock with the default settings.
        awayFor(Duration.ofMinutes(5))
        compose.waitForText("Vault locked")
        // While locked, the dialog must not be visible behind the lock screen.
        compose.onNodeWithText(text).assertDoesNotExist()
        compose.unlock("2468")
        // After unlocking, the same dialog must reappear.
        compose.waitForText(text)
    }

    private fun nextStarted(): Intent {
        val app = shadowOf(TestHost.context as Application)
        // Waits until the shadow application has recorded a started activity.
        compose.waitFor("an activity start") { app.peekNextStartedActivity() != null }
        // Taking the intent consumes it, so the next call waits for a later start.
        return app.nextStartedActivity
    }

    private fun longPress(name: String) = compose.onNodeWithText(name).performTouchInput { longClick() }

    /**
     * listFiles returns null when the directory is missing, and orEmpty turns that into an empty
     * array.
     */
    private fun encryptedFiles() = File(context.filesDir, "vault/encrypted").listFiles().orEmpty()

    @Test fun startShowsPasscodeSetup() {
        TestHost.launch()
        compose.waitForText("Set up your vault")
        compose.onNodeWithText("Create passcode").assertExists()
        // Settings must not be reachable before a passcode exists.
        compose.onNodeWithText("Settings").assertDoesNotExist()
    }

    @Test fun createPasscodeOpensVaultAndDismissingTheDisclaimerOpensHelp() {
        TestHost.launch()
        // Too short: two characters against a four-character minimum.
        compose.createPasscode("12")
        compose.waitForMessage("Passcode must be at least 4 characters.")
        // The confirmation differs from the first entry, so creation is refused.
        compose.createPasscode("1234", "1235")
        compose.waitForMessage("Passcodes do not match.")
        compose.createPasscode("1234")
        compose.waitForText("Before you start")
        compose.onNodeWithText("Show me how").performClick()
        // Dismissing the disclaimer with "Show me how" leads straight to the help screen.
        compose.waitForText("How Security Folder works")
        compose.onNodeWithText("Got it").performClick()
        compose.waitForText("IMPORT")
        // Once help is closed, the disclaimer must not come back.
        compose.onNodeWithText("Before you start").assertDoesNotExist()
    }

    @Test fun locksAfterTheTimeoutInBackgroundAndUnlocksWithThePasscode() {
        val scenario = compose.vaultWith()
        scenario.awayFor(Duration.ofMinutes(5))
        compose.waitForText("Vault locked")
        // A wrong passcode must be refused and leave the vault locked.
        compose.unlock("1111")
        compose.waitForMessage("Incorrect passcode.")
        // 2468 is the passcode the vaultWith-based tests unlock with.
        compose.unlock("2468")
        compose.waitForText("IMPORT")
    }

    @Test fun biometricUnlock() {
        val scenario = TestHost.launch()
        compose.waitForText("Also unlock with biometrics")
        // Biometrics is switched on during setup, before the vault is opened.
        compose.onNodeWithText("Also unlock with biometrics").performClick()
        compose.openNewVault()
        scenario.awayFor(Duration.ofMinutes(5))
        compose.waitForText("Unlock with biometrics")
        compose.onNodeWithText("Unlock with biometrics").performClick()
        // The shadow prompt exists only after the button has asked for authentication.
        compose.waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForText("IMPORT")
    }

    @Test fun importEncryptsPickedFilesAndReportsOneThatFails() {
        val scenario = compose.vaultWith()
        val missing = Uri.parse("content://media/external/images/media/404")
        // The first URI points at media that does not exist, so that import fails while the real
        // file is still imported.
        compose.importThroughPicker(scenario, "Pictures", listOf(missing, mediaFile("beach.jpg", "image/jpeg", SECRET)))
        compose.waitForMessage("Import failed for a file", substring = true)
        compose.waitForText("beach.jpg")
        val stored = encryptedFiles().single().readBytes()
        // ISO-8859-1 maps each byte to one character, so a substring search checks that the
        // plaintext does not appear in the stored file.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains(String(SECRET, Charsets.ISO_8859_1)))
    }

    @Test fun sharedFilesAreQueuedWhileLockedAndImportedAfterUnlock() {
        // The first scenario is closed, so the next launch starts fresh and shows the lock screen.
        compose.vaultWith().close()
        val send = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, text("note.txt", "hello"))
        TestHost.launch(send)
        // A file shared in while the vault is locked is only queued, and the count is shown on the
        // lock screen.
        compose.waitForText("1 file(s) waiting to be imported after unlock.")
        compose.unlock("2468")
        compose.waitForText("note.txt")
    }

    @Test fun browseSearchFilterSortAndThumbnails() {
        compose.vaultWith(
            mediaFile("photo.png", "image/png", PNG),
            mediaFile("clip.mp4", "video/mp4", ByteArray(300)),
            text("notes.txt", "abcdefghijkl"),
        )
        // The PNG decodes, so it gets a real preview.
        compose.waitFor("preview of photo.png") { compose.onAllNodes(hasContentDescription("Preview of photo.png")).fetchSemanticsNodes().isNotEmpty() }
        // 300 zero bytes are not decodable media, so the clip gets the tile without a preview.
        compose.waitFor("no preview for clip.mp4") { compose.onAllNodes(hasContentDescription("No preview for clip.mp4")).fetchSemanticsNodes().isNotEmpty() }

        // The search is case-insensitive: "CLI" matches clip.mp4 but not photo.png.
        compose.onNodeWithText("Search").performTextInput("CLI")
        compose.waitForText("clip.mp4")
        compose.onNodeWithText("photo.png").assertDoesNotExist()
        compose.onNodeWithText("Search").performTextClearance()

        compose.onNodeWithText("Show: All").performClick()
        // The Photos filter keeps the image and hides the text file.
        compose.onNodeWithText("Photos").performClick()
        compose.waitForText("photo.png")
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        compose.onNodeWithText("Show: Photos").performClick()
        compose.onNodeWithText("All").performClick()

        // On-screen order is read from each row's vertical position.
        fun order() = listOf("clip.mp4", "notes.txt", "photo.png")
            .sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        compose.onNodeWithText("Sort: Newest").performClick()
        compose.onNodeWithText("Name A-Z").performClick()
        compose.waitForText("Sort: Name A-Z")
        assertEquals(listOf("clip.mp4", "notes.txt", "photo.png"), order())
        compose.onNodeWithText("Sort: Name A-Z").performClick()
        compose.onNodeWithText("Size").performClick()
        compose.waitForText("Sort: Size")
        // Size sorts largest first: the 300-byte clip, then the PNG, then the 12-byte notes.
        assertEquals(listOf("clip.mp4", "photo.png", "notes.txt"), order())
    }

    @Test fun openDecryptsToASharedCopyAndSkipsTheLockOnce() {
        val scenario = compose.vaultWith(text("notes.txt", "hello"))
        compose.itemAction("notes.txt", "Open")
        val view = nextStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The file is opened through a content URI under the shared/ path, never through a raw
        // file path.
        assertTrue(view.data.toString().startsWith("content://com.bralarix.fileprovider/shared/"))
        // Reading through the content resolver returns the decrypted text.
        assertEquals("hello", context.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        scenario.awayFor(Duration.ofMinutes(10))
        // The first long absence after Open does not lock, because opening used up the one-time
        // skip.
        compose.waitForText("IMPORT")
        scenario.awayFor(Duration.ofMinutes(10))
        // The next equally long absence locks as usual.
        compose.waitForText("Vault locked")
    }

    @Test fun shareOneAfterPasscodeAndManyAsASelection() {
        compose.vaultWith(text("a.txt", "a"), text("b.txt", "b"))
        compose.itemAction("a.txt", "Share")
        // Sharing asks for the passcode first, and a wrong entry is refused.
        compose.enterPasscodeAndVerify("0000")
        compose.waitForMessage("Incorrect passcode.")
        compose.enterPasscodeAndVerify("2468")
        // The share goes through a chooser, so the real send intent is in EXTRA_INTENT.
        val one = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, one.action)
        // After a successful share the confirmation dialog must be gone.
        compose.onNodeWithText("Confirm share").assertDoesNotExist()

        longPress("a.txt")
        // A long press selects a.txt, and the row menu's Select adds b.txt to the selection.
        compose.itemAction("b.txt", "Select")
        compose.onNodeWithText("Share").performClick()
        compose.enterPasscodeAndVerify("2468")
        val many = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        // Two selected files go out as one SEND_MULTIPLE intent with two streams.
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        // The screen returns to the normal title once the bulk share finishes.
        compose.waitForText("Security Folder")
    }

    @Test fun exportRestoresTheOriginalAndCanRemoveFromTheVault() {
        val source = text("report.txt", "quarterly")
        val scenario = compose.vaultWith(source)
        // The device copy is changed, so restoring "quarterly" proves the export wrote the vault's
        // copy.
        mediaBacking(source).writeText("overwritten")
        compose.itemAction("report.txt", "Export")
        // The single-item export dialog hides behind the lock and comes back after unlock.
        scenario.dialogWaitsForUnlock("Export and remove from vault")
        compose.onNodeWithText("Export").performClick()
        compose.waitForMessage("File exported back to your device.")
        assertEquals("quarterly", mediaBacking(source).readText())
        longPress("report.txt")
        compose.onNodeWithText("EXPORT").performClick()
        // The bulk export dialog behaves the same way. It is then cancelled and the selection
        // cleared.
        scenario.dialogWaitsForUnlock("Export 1 file(s)")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Clear").performClick()

        compose.itemAction("report.txt", "Export")
        // Export and remove must delete both the list row and the encrypted file.
        compose.onNodeWithText("Export and remove from vault").performClick()
        compose.waitForMessage("Exported and removed from vault.")
        compose.onNodeWithText("report.txt").assertDoesNotExist()
        assertTrue(encryptedFiles().isEmpty())
    }

    @Test fun foldersAreCreatedCheckedAndFilesMoved() {
        val scenario = compose.vaultWith(text("a.txt", "a"), text("b.txt", "b"), text("c.txt", "c"))
        // Each attempt opens the folder menu and submits a name through the New folder dialog.
        fun newFolder(name: String) {
            compose.onNodeWithText("All folders").performClick()
            compose.onNodeWithText("New folder").performClick()
            compose.onNodeWithText("Folder name").performTextInput(name)
            compose.onNodeWithText("Create").performClick()
        }
        // A slash is a forbidden character.
        newFolder("a/b")
        compose.waitForMessage("Folder name must be 1-32 characters", substring = true)
        // "main" matches the built-in Main ignoring case, so it is refused as a duplicate.
        newFolder("main")
        compose.waitForMessage("That folder already exists.")
        newFolder("Trips")
        compose.waitForMessage("Folder \"Trips\" created.")

        compose.itemAction("a.txt", "Move to folder")
        // Picking the folder in the single-item move moves one file.
        compose.onNodeWithText("Trips").performClick()
        compose.waitForMessage("File moved to \"Trips\".")
        longPress("b.txt")
        compose.onNodeWithText("Move").performClick()
        // The bulk move dialog survives a lock and reappears after unlock.
        scenario.dialogWaitsForUnlock("Move selected files")
        compose.onNodeWithText("Trips").performClick()
        compose.waitForMessage("Moved 1 file(s) to \"Trips\".")

        compose.onNodeWithText("All folders").performClick()
        compose.onNodeWithText("Trips").performClick()
        // Filtering to Trips shows the moved files and hides c.txt, which stayed behind.
        compose.waitForText("Folder: Trips")
        compose.onNodeWithText("c.txt").assertDoesNotExist()
        compose.onNodeWithText("b.txt").assertExists()
    }

    @Test fun settingsChangeBiometricsTimeoutPasscodeAndShowAbout() {
        val scenario = compose.vaultWith()
        compose.onNodeWithText("Settings").performClick()
        // Only one toggleable control is expected on this screen, the biometrics switch, and it
        // must end up on.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(isToggleable()).assertIsOn()
        // Choosing Immediately is what lets the one-second absence below lock the vault.
        compose.onNodeWithText("Immediately").performClick()
        compose.onNodeWithText("Version 1.0").assertExists()
        compose.onNodeWithText("Rate on Google Play (after publish)").performScrollTo().performClick()
        // The rate button opens the store page for this package through a market URI.
        assertEquals("market://details?id=com.bralarix", nextStarted().data.toString())
        compose.onNodeWithText("Current passcode").performScrollTo().performTextInput("0000")
        compose.onNodeWithText("New passcode").performScrollTo().performTextInput("1357")
        compose.onNodeWithText("Confirm new passcode").performScrollTo().performTextInput("1357")
        compose.onNodeWithText("Update passcode").performScrollTo().performClick()
        // A wrong current passcode is refused with its own message.
        compose.waitForMessage("Current passcode is incorrect.")
        compose.onNodeWithText("Current passcode").performScrollTo().performTextClearance()
        compose.onNodeWithText("Current passcode").performScrollTo().performTextInput("2468")
        compose.onNodeWithText("Update passcode").performScrollTo().performClick()
        // After correcting the current field, the update succeeds with the new passcode entered
        // earlier.
        compose.waitForMessage("Passcode updated.")
        compose.onNodeWithText("Help").performScrollTo().performClick()
        compose.waitForText("How Security Folder works")
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("Close").performClick()

        scenario.awayFor(Duration.ofSeconds(1))
        // The lock screen offers biometrics because it was switched on above.
        compose.waitForText("Unlock with biometrics")
        // The new passcode unlocks, which shows the change took effect.
        compose.unlock("1357")
        compose.waitForText("IMPORT")
    }

    @Test fun selectSelectAllAndClear() {
        compose.vaultWith(text("a.txt", "a"), text("b.txt", "b"))
        longPress("a.txt")
        // A long press enters selection mode with one item selected.
        compose.waitForText("1 selected")
        compose.onNodeWithText("Select all").performClick()
        compose.waitForText("2 selected")
        // Once everything is selected, Select all is no longer offered.
        compose.onNodeWithText("Select all").assertDoesNotExist()
        compose.onNodeWithText("Clear").performClick()
        compose.waitForText("Security Folder")
        // Clear leaves selection mode, which removes the Done action.
        compose.onNodeWithText("Done").assertDoesNotExist()
    }

    private companion object {
        /**
         * A fixed marker text. The import test checks that it never appears in the encrypted file.
         */
        val SECRET = "the secret text of a photo".toByteArray()
        /** A 1x1 PNG. */
        val PNG: ByteArray = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
            Base64.DEFAULT
        )
    }
}
