/*
 * Exposes the dashboard-feature setting as a string flow. Each collection subscribes to the
 * preferences flow and maps every snapshot through a new DashboardFeatureCollector.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of `Flow<String>` that reads
 * dashboard feature from the preference flow.
 */
internal class DashboardFeatureFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(DashboardFeatureCollector(collector))
    }
}
