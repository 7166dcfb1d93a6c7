package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** 设定全局 seed color。存入 ARGB 低 32 位。 */
internal fun MutablePreferences.setThemeSeedColor(argb: Long) {
    // The mask drops sign extension, e.g. -1L becomes 0xFFFFFFFF (4294967295).
    this[SettingsRepository.Keys.THEME_SEED_COLOR] = argb and 0xFFFFFFFFL
}
