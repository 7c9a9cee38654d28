/*
 * Launches MainActivity under Robolectric at a fixed screen size and checks that the launch
 * overlay disappears after the compose clock is advanced. It then clicks each bottom tab by its
 * content description, checks the tab's heading, and saves a PNG of the window. The capture helper
 * draws the decor view into a bitmap, which relies on the native graphics mode set on the class.
 */
package com.drarizo.sara

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity is launched as the launcher would (create, start, resume), the launch
 * overlay leaves after its delay, and each bottom tab is opened and drawn to target/sara-<tab>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SaraStartTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsAndShowsEveryTab() {
        composeRule.onNodeWithText("Correo local, claro y ordenado").assertExists()
        // The compose clock is advanced by hand, so the overlay's delay passes without waiting in
        // real time. waitForIdle then lets the resulting recomposition finish.
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Correo local, claro y ordenado").assertDoesNotExist()

        val screens = mapOf(
            "Panel" to "Guvenlik Merkezi",
            "Phishing" to "Phishing Merkezi",
            "Tehditler" to "URL analizi",
            "Ayarlar" to "Ayarlar ve Cihaz",
        )
        // mapOf keeps insertion order, so the tabs are visited from Panel to Ayarlar.
        screens.forEach { (tab, heading) ->
            composeRule.onNodeWithContentDescription(tab).performClick()
            composeRule.mainClock.advanceTimeBy(1_000)
            composeRule.waitForIdle()
            composeRule.onNodeWithText(heading).assertExists()
            println("Sara ekran görüntüsü: ${capture(tab).absolutePath}")
        }
    }

    private fun capture(tab: String): File {
        val view = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory. A tab such as Tehditler is saved as
        // target/sara-tehditler.png, overwriting the file from an earlier run.
        return File("target", "sara-${tab.lowercase()}.png").apply {
            parentFile?.mkdirs()
            // PNG is lossless, so the quality argument has no effect. use closes the stream even
            // if compression throws.
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
