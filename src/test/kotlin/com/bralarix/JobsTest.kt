package com.bralarix

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bralarix.TestHost.createPasscode
import com.bralarix.TestHost.openNewVault
import com.bralarix.TestHost.waitForText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test a job, each started from MainActivity and driven through the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestHost.reset()

    @Test fun startShowsLoadingThenPasscodeSetup() {
        TestHost.launch()
        compose.waitForText("Set up your vault")
        compose.onNodeWithText("Create passcode").assertExists()
    }

    @Test fun createPasscodeOpensVaultAndDisclaimerDismissOpensHelp() {
        TestHost.launch()
        compose.createPasscode("12", "12")
        compose.waitForText("Passcode must be at least 4 characters.")
        compose.createPasscode("1234", "1235")
        compose.waitForText("Passcodes do not match.")
        compose.createPasscode("1234")
        compose.waitForText("Before you start")
        compose.onNodeWithText("Show me how").performClick()
        compose.waitForText("How Security Folder works")
        compose.onNodeWithText("Got it").performClick()
        compose.waitForText("IMPORT")
        compose.onNodeWithText("Before you start").assertDoesNotExist()
    }
}
