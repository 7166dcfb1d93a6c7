/*
 * Exposes the resident-minutes setting as an Int flow, collecting the upstream Preferences flow
 * afresh for every downstream collector.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ResidentMinutesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ResidentMinutesCollector(collector))
    }
}
