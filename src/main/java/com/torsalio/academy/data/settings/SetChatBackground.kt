/*
 * Writes the raw chat background string unchanged under CHAT_BACKGROUND, replacing any earlier
 * value.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setChatBackground(preferences: MutablePreferences, raw: String) {
    preferences[Keys.CHAT_BACKGROUND] = raw
}
