/*
 * Stores the session filter string verbatim in mutable DataStore preferences.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSessionFilter(filter: String) {
    this[SettingsRepository.Keys.SESSION_FILTER] = filter
}
