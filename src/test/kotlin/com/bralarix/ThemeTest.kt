/*
 * Checks that choosing Dark or Light in settings repaints MainActivity. It draws the window's
 * decor view into a bitmap with native graphics and reads the luminance of one background pixel.
 * waitFor redraws until the threshold holds, because the new colours need not appear on the first
 * frame.
 */
package com.bralarix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.bralarix.TestHost.openNewVault
import com.bralarix.TestHost.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The theme mode chosen in settings is applied to the app's screen (drawn with real pixels). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class ThemeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestHost.reset()

    @After fun tearDown() = TestHost.finish()

    private fun chooseTheme(label: String) {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.onNodeWithText("Close").performClick()
    }

    /** Luminance of the empty lower part of the vault screen. */
    private fun ActivityScenario<MainActivity>.backgroundLuminance(): Float {
        var pixel = 0
        onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples the middle column three quarters of the way down, for example (400, 960) in
            // an 800 by 1280 pixel view.
            pixel = bitmap.getPixel(view.width / 2, view.height * 3 / 4)
        }
        return Color.luminance(pixel)
    }

    @Test fun darkAndLightModesRecolourTheScreen() {
        val scenario = TestHost.launch()
        compose.openNewVault()
        chooseTheme("Dark")
        // On Color.luminance's scale of 0 to 1, below 0.2 counts as dark and above 0.8 as light.
        compose.waitFor("the dark theme") { scenario.backgroundLuminance() < 0.2f }
        chooseTheme("Light")
        compose.waitFor("the light theme") { scenario.backgroundLuminance() > 0.8f }
    }
}
