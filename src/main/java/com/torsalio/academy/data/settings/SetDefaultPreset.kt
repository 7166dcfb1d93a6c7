/*
 * Writes the given default preset id under DEFAULT_PRESET as is, replacing any previous one.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setDefaultPreset(preferences: MutablePreferences, id: String) {
    preferences[Keys.DEFAULT_PRESET] = id
}
