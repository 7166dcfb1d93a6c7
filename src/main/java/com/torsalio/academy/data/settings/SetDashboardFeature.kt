/*
 * Records the chosen dashboard feature string under DASHBOARD_FEATURE, overwriting whatever value
 * was there before.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setDashboardFeature(preferences: MutablePreferences, feature: String) {
    preferences[Keys.DASHBOARD_FEATURE] = feature
}
