/*
 * Persists the theme mode as its enum constant's name string.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** 设定主题模式。 */
internal fun MutablePreferences.setThemeMode(mode: ThemeMode) {
    this[SettingsRepository.Keys.THEME_MODE] = mode.name
}
