/*
 * Exposes the reasoning-effort setting as a string flow. Each collection subscribes to the
 * preferences flow and maps every snapshot through a new ReasoningEffortCollector.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of `Flow<String>` that reads
 * reasoning-effort from the preference flow.
 */
internal class ReasoningEffortFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(ReasoningEffortCollector(collector))
    }
}
