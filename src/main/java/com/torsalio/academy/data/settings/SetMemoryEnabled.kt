/*
 * Stores whether memory is enabled as a Boolean under MEMORY_ENABLED in the mutable preferences.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setMemoryEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.MEMORY_ENABLED] = enabled
}
