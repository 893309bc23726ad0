package me.welrotix

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: XinYuApp and MainActivity under Robolectric (the host here) against the
 * stand-in server; the first screen is written to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class AppStart {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val file = File("target/first-screen.png")
        val bitmap = drawWindow(rule.activity)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen: ${file.absolutePath} (server ${TestBackend.server.url()})")
    }
}
