/*
 * Emits the stored web-search flag once per preferences snapshot without deduplication, so the
 * same value repeats whenever the upstream emits a new snapshot.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences

/**
 * Collector that reads web-search-enabled.
 * Returns `false` when no value is stored.
 */
internal class WebSearchEnabledCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        collector.emit(prefs[SettingsRepository.Keys.WEB_SEARCH_ENABLED] ?: false)
    }
}
