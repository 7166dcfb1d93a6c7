/*
 * Renders one chat reply through MarkdownText in a compose test, then inspects the Android
 * TextViews it creates. The helpers walk the view tree from LocalView and pull typed spans out of
 * each TextView. This lets the checks cover the link span, the code highlight colors, the table
 * cells and the LaTeX drawable.
 */
package com.torsalio.academy.markdown

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.torsalio.academy.ui.chat.MarkdownText
import com.torsalio.academy.ui.theme.LocalDarkTheme
import io.noties.markwon.image.AsyncDrawableSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownTextTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Collects every TextView under view, depth-first; other leaf views contribute nothing.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Gives an empty array when the text is not Spanned, so callers can test the size without a
     * null check.
     */
    private inline fun <reified T> TextView.spans(): Array<T> =
        (text as? Spanned)?.getSpans(0, text.length, T::class.java) ?: emptyArray()

    @Test
    fun replyShowsLinkCodeTableAndFormula() {
        val reply = "喵，见[文档](https://example.com/doc)。\n\n```kotlin\nval x = 1\n```\n\n" +
            "| 名称 | 数量 |\n|---|--:|\n| **猫** | 2 |\n\n$$\nx^2\n$$\n"
        lateinit var root: View
        // LocalView.current is captured during composition to reach the host view tree afterwards,
        // and light theme is fixed so the rendering doesn't depend on the device setting.
        rule.setContent {
            root = LocalView.current
            CompositionLocalProvider(LocalDarkTheme provides false) { MarkdownText(markdown = reply) }
        }
        rule.waitForIdle()
        val views = textViews(root)

        val paragraph = views.single { it.text.startsWith("喵") }
        // Only the link's label remains in the text; the URL is carried by a URLSpan.
        assertEquals("喵，见文档。", paragraph.text.toString())
        assertEquals("https://example.com/doc", paragraph.spans<URLSpan>().single().url)

        val code = views.single { it.text.toString() == "val x = 1" }
        assertTrue("kotlin code is highlighted", code.spans<ForegroundColorSpan>().isNotEmpty())

        val cells = views.map { it.text.toString() }
        assertTrue(cells.containsAll(listOf("名称", "数量", "猫", "2")))
        // A width above zero shows the cells were measured and laid out, not just created.
        assertTrue("cells are laid out", views.filter { it.text.toString() in listOf("名称", "2") }.all { it.width > 0 })
        assertTrue("cell markdown is rendered", cells.none { "**" in it })

        assertTrue("formula is drawn by the LaTeX plugin", views.any { it.spans<AsyncDrawableSpan>().isNotEmpty() })
        // code block and formula each carry a copy button
        rule.onAllNodesWithContentDescription("复制").assertCountEquals(2)
    }
}
