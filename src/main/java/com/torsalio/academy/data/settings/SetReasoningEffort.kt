/*
 * Stores the reasoning-effort string as given, unvalidated, replacing the earlier value.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setReasoningEffort(effort: String) {
    this[SettingsRepository.Keys.REASONING_EFFORT] = effort
}
