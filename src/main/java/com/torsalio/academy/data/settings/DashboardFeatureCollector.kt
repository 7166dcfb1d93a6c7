/*
 * Emits the stored dashboard-feature string for each snapshot without checking it, so any stored
 * text reaches collectors, not only the "MODELS" default.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences

/**
 * Collector that reads dashboard-feature.
 * Returns `"MODELS"` when no value is stored.
 */
internal class DashboardFeatureCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        collector.emit(prefs[SettingsRepository.Keys.DASHBOARD_FEATURE] ?: "MODELS")
    }
}
