/*
 * Persists the resident mode as its enum constant's name string.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** 设定常驻模式。 */
internal fun MutablePreferences.setResidentMode(mode: ResidentMode) {
    this[SettingsRepository.Keys.RESIDENT_MODE] = mode.name
}
