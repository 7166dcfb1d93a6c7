/*
 * Builds the app's Material colour scheme from the stored theme mode, seed colour and the theme
 * config's overrides. Light or dark comes from the mode, and the system setting is used for any
 * other mode. In CUSTOM mode the accent colours are then derived from the seed. Named overrides
 * are applied last, so they win over both. The resolved dark flag is also published through
 * `LocalDarkTheme`, so callers can read it without checking the mode again.
 */
package com.torsalio.academy.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.settings.ThemeMode

/** Whether the app theme is dark (by the theme mode, not only the system). */
val LocalDarkTheme = staticCompositionLocalOf { false }

/** Light/dark by the theme mode, seed-derived in CUSTOM mode, then theme.json's colour overrides. */
@Composable
fun MeowAcademyTheme(content: @Composable () -> Unit) {
    val app = LocalContext.current.applicationContext as MeowAcademyApp
    // The initial values apply until the settings flows emit: the system mode and a default seed.
    val mode by app.settingsRepository.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
    val seed by app.settingsRepository.themeSeedColor.collectAsState(initial = 0xFF6750A4L)
    val config by app.themeConfigRepository.config.collectAsState()
    // CUSTOM falls to the `else` branch, so a custom theme follows the system's light or dark
    // setting.
    val dark = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        else -> isSystemInDarkTheme()
    }
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // The seed is stored as a Long ARGB value, and `toInt` keeps its low 32 bits. For example,
    // 0xFF6750A4L becomes the int whose alpha byte is 0xFF. The overrides are folded in the config
    // map's iteration order, each one applied to the previous result.
    val scheme = (if (mode == ThemeMode.CUSTOM) seedScheme(base, Color(seed.toInt()), dark) else base)
        .let { config.overrides.entries.fold(it) { s, (name, hex) -> applyOverride(s, name, hex) } }
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** Accent colours from the seed; containers blend it toward the background. */
private fun seedScheme(base: ColorScheme, seed: Color, dark: Boolean): ColorScheme {
    // In dark mode the primary colour moves 30% of the way toward white so it stays readable on
    // dark backgrounds. Containers move 70% toward the background colour, black or white.
    val primary = if (dark) lerp(seed, Color.White, 0.3f) else seed
    val container = lerp(seed, if (dark) Color.Black else Color.White, 0.7f)
    return base.copy(
        primary = primary,
        onPrimary = if (primary.luminance() > 0.5f) Color.Black else Color.White,
        primaryContainer = container,
        secondary = lerp(primary, Color.Gray, 0.4f),
        secondaryContainer = container,
    )
}

/** One override, colour name → "#RRGGBB"; unknown names and bad values are skipped. */
private fun applyOverride(s: ColorScheme, name: String, hex: String): ColorScheme {
    // `parseColor` throws on a malformed string. The exception becomes null here, and the scheme
    // is returned unchanged. Only the four names matched below change anything.
    val c = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull() ?: return s
    return when (name) {
        "primary" -> s.copy(primary = c)
        "background" -> s.copy(background = c)
        "surface" -> s.copy(surface = c)
        "onSurface" -> s.copy(onSurface = c)
        else -> s
    }
}
