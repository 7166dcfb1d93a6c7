/*
 * Stores the dynamic-background flag as a Boolean under BACKGROUND_DYNAMIC_ENABLED in the given
 * mutable preferences.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setBackgroundDynamicEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[Keys.BACKGROUND_DYNAMIC_ENABLED] = enabled
}
