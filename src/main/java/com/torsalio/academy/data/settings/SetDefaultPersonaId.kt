/*
 * Saves the default persona id under DEFAULT_PERSONA_ID; a null id is written as an empty string
 * rather than removing the key.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setDefaultPersonaId(preferences: MutablePreferences, id: String?) {
    preferences[Keys.DEFAULT_PERSONA_ID] = id ?: ""
}
