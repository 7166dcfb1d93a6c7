/*
 * Stores the resident timeout minutes as given, with no range check applied.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** 常驻超时（分钟）。 */
internal fun MutablePreferences.setResidentMinutes(minutes: Int) {
    this[SettingsRepository.Keys.RESIDENT_MINUTES] = minutes
}
