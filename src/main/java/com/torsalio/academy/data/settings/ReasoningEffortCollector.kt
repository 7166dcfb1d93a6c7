/*
 * Emits the reasoning-effort string for every preferences snapshot without deduplication, so an
 * unchanged value is emitted again whenever the upstream emits a new snapshot.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences

/**
 * Collector that reads reasoning-effort.
 * Returns "high" when no value is stored.
 */
internal class ReasoningEffortCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        collector.emit(prefs[SettingsRepository.Keys.REASONING_EFFORT] ?: "high")
    }
}
