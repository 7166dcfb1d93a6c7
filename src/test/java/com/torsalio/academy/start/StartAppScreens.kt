/*
 * Captures a PNG of each bottom-bar tab of MainActivity under Robolectric's native graphics, on a
 * fixed 360×640 dp xhdpi screen.
 */
package com.torsalio.academy.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.torsalio.academy.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs MainActivity under Robolectric with the stand-in runtime and
 * saves a screenshot of each tab to target/start-<tab>.png. Not named *Test, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppScreens {
    /**
     * This rule launches MainActivity itself before the test body runs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun screenshotEachTab() {
        for ((label, name) in listOf("聊天" to "chat", "文件" to "files", "设置" to "settings")) {
            // Tabs are matched by label together with the Tab role, since the same words can
            // appear elsewhere on screen.
            rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            rule.waitForIdle()
            // NATIVE graphics mode lets captureToImage return real pixels; PNG is lossless, so the
            // quality value 100 has no effect.
            val bmp = rule.onRoot().captureToImage().asAndroidBitmap()
            // The path is relative to the working directory, and the target folder must already
            // exist, because outputStream does not create it.
            File("target/start-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/start-$name.png")
        }
    }
}
