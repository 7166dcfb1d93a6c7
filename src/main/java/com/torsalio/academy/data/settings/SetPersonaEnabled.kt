/*
 * Writes the persona on/off flag into mutable DataStore preferences, overwriting it.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPersonaEnabled(enabled: Boolean) {
    this[SettingsRepository.Keys.PERSONA_ENABLED] = enabled
}
