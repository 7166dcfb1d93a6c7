/*
 * Checks that the theme and markdown config parsers keep valid parts, drop invalid ones and fall
 * back to defaults on malformed input.
 */
package com.torsalio.academy.data

import android.app.Application
import com.torsalio.academy.data.settings.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain `Application` is used, so the app class is not started for these pure parsing checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigParsingTest {
    @Test
    fun themeConfigResolvesPresetsAndChatBackground() {
        // The unknown key "extra" is ignored. The color "bad" is dropped from "sea", and "void",
        // whose only colour is invalid, is dropped entirely.
        val theme = parseThemeConfig(
            """{"seed":"#336699","extra":1,"backgrounds":{"presets":[
              {"id":"sea","name":"海","colors":["#0000FF","bad"]},{"id":"void","colors":["nope"]}]}}""",
        )
        assertEquals("#336699", theme.seed)
        val presets = resolveChatBgPresets(theme.backgrounds)
        assertEquals(listOf("sea"), presets.map { it.id })
        // "#0000FF" resolves to the ARGB int 0xFF0000FF, with an opaque alpha added.
        assertEquals(listOf(0xFF0000FF.toInt()), presets[0].colors)
        assertEquals(ChatBackground.Preset(presets[0]), parseChatBackground("preset:sea", presets))
        assertEquals(ChatBackground.File("/a/b.png"), parseChatBackground("file:/a/b.png", presets))
        // A preset id that did not survive resolution falls back to None.
        assertEquals(ChatBackground.None, parseChatBackground("preset:void", presets))
        assertEquals(ChatBackground.None, parseChatBackground("none", presets))
        // Malformed JSON and null both give the default config instead of throwing.
        assertEquals(ThemeConfig(), parseThemeConfig("{oops"))
        assertEquals(ThemeConfig(), parseThemeConfig(null))
    }

    @Test
    fun markdownConfigPicksDarkOnlyWhenGiven() {
        val file = parseMarkdownConfigFile(
            """{"light":{"paragraph":{"lineSpacingMultiplier":1.5}},"dark":{"formula":{"blockBackground":"#222222"}}}""",
        )
        assertEquals(1.5f, resolveMarkdownConfig(file, isDark = false).paragraph.lineSpacingMultiplier)
        assertEquals("#222222", resolveMarkdownConfig(file, isDark = true).formula.blockBackground)
        val lightOnly = parseMarkdownConfigFile("""{"light":{"code":{"cornerRadiusDp":18}}}""")
        // With no dark section, dark mode uses the light values, here a corner radius of 18.
        assertEquals(18f, resolveMarkdownConfig(lightOnly, isDark = true).code.cornerRadiusDp)
        assertEquals(MarkdownConfigFile(), parseMarkdownConfigFile("not json"))
    }
}
