/*
 * Stores the default home tab by its enum name, so renaming a HomeTab constant changes the stored
 * string.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setDefaultHome(preferences: MutablePreferences, tab: HomeTab) {
    preferences[Keys.DEFAULT_HOME] = tab.name
}
