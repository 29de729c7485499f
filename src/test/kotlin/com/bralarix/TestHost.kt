package com.bralarix

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bralarix.data.storage.vaultDataStore
import com.bralarix.stubs.AndroidKeyStoreStub
import com.bralarix.stubs.MediaStoreStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the device would give the app, set up the way the host does it, and the user's steps. */
object TestHost {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Installs the host's stand-ins and clears what outlives a test in this JVM, where a device
     * would start a new process: the settings of the process-wide DataStore, the view model
     * factory that keeps the first test's Application and FileProvider's paths into its folders.
     */
    fun reset() {
        AndroidKeyStoreStub.install()
        registerMediaStub()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        runBlocking { context.vaultDataStore.edit { it.clear() } }
    }

    /** Registers the media provider stand-in; Robolectric drops registered providers after each test. */
    fun registerMediaStub() {
        Robolectric.buildContentProvider(MediaStoreStub::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
    }

    /** A file in the device's media store; [owner] set makes it another app's file. */
    fun mediaFile(name: String, mimeType: String, bytes: ByteArray, owner: String? = null): Uri {
        val collection = when {
            mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            owner?.let { put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, it) }
        }
        val uri = context.contentResolver.insert(collection, values)!!
        mediaBacking(uri).writeBytes(bytes)
        return uri
    }

    /** The storage behind a media row, as the host keeps it. */
    fun mediaBacking(uri: Uri) = File(context.cacheDir, "media-stub/${uri.lastPathSegment}")

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Closes what the test started, so no activity of it outlives the test. */
    fun finish() {
        scenarios.forEach { it.close() }
        scenarios.clear()
    }

    /**
     * Waits for a condition, idling the UI between looks and giving the app's background work real
     * time. The bound counts looks, not wall-clock time, so a busy machine doesn't time out.
     */
    fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
        waitFor("\"$text\"") { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits for a snackbar message, then lets its time run out so the next one can show. */
    fun ComposeTestRule.waitForMessage(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        mainClock.advanceTimeBy(5_000)
    }

    fun ComposeTestRule.createPasscode(passcode: String, confirmation: String = passcode) {
        waitForText("Create passcode")
        onNodeWithText("Passcode").performTextClearance()
        onNodeWithText("Passcode").performTextInput(passcode)
        onNodeWithText("Confirm passcode").performTextClearance()
        onNodeWithText("Confirm passcode").performTextInput(confirmation)
        onNodeWithText("Create passcode").performClick()
    }

    /** Creates the passcode and acknowledges the first-unlock disclaimer: the vault is open. */
    fun ComposeTestRule.openNewVault(passcode: String = "2468") {
        createPasscode(passcode)
        waitForText("I understand")
        onNodeWithText("I understand").performClick()
        waitForText("IMPORT")
        // The vault opens as soon as the passcode is stored, while the app still stores the
        // biometric choice and then marks the vault unlocked; a lock before that would be undone.
        waitFor("the biometric choice to be stored") {
            runBlocking { context.vaultDataStore.data.first() }.contains(booleanPreferencesKey("biometric_enabled"))
        }
        waitForIdle()
    }

    /** Starts the app, opens a new vault and imports [uris] through the Files picker. */
    fun ComposeTestRule.vaultWith(vararg uris: Uri): ActivityScenario<MainActivity> {
        val scenario = launch()
        openNewVault()
        if (uris.isNotEmpty()) {
            importThroughPicker(scenario, "Files", uris.toList())
            waitForMessage("Imported ${uris.size} file(s)", substring = true)
        }
        return scenario
    }

    /** IMPORT, the picker of [kind], and the host's answer with [uris]. */
    fun ComposeTestRule.importThroughPicker(scenario: ActivityScenario<MainActivity>, kind: String, uris: List<Uri>) {
        onNodeWithText("IMPORT").performClick()
        onNodeWithText(kind).performClick()
        waitForIdle()
        answerPicker(scenario, uris)
    }

    /** Opens the item's action menu and picks [action]. */
    fun ComposeTestRule.itemAction(fileName: String, action: String) {
        waitForText(fileName)
        onNodeWithContentDescription("Actions for $fileName").performClick()
        onNodeWithText(action).performClick()
    }

    fun ComposeTestRule.enterPasscodeAndVerify(passcode: String) {
        onNodeWithText("Passcode").performTextClearance()
        onNodeWithText("Passcode").performTextInput(passcode)
        onNodeWithText("Verify").performClick()
    }

    fun ComposeTestRule.unlock(passcode: String) {
        waitForText("Unlock")
        onNodeWithText("Passcode").performTextInput(passcode)
        onNodeWithText("Unlock").performClick()
    }

    /** Answers the picker the app started last with the given documents, back from the picker as on a device. */
    fun answerPicker(scenario: ActivityScenario<MainActivity>, uris: List<Uri>) {
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            val data = Intent().apply {
                clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
            shadowOf(activity.application).clearNextStartedActivities()
        }
    }
}
