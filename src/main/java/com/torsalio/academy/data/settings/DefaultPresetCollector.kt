/*
 * Emits the stored default-preset name for each snapshot without validation. A stored value always
 * wins, and the built-in default applies only when the key is absent.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences

/**
 * Collector that reads default-preset.
 * Returns `"meow-standard"` when no value is stored.
 */
internal class DefaultPresetCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        collector.emit(prefs[SettingsRepository.Keys.DEFAULT_PRESET] ?: "meow-standard")
    }
}
