/*
 * Exposes the model setting as a Flow<String>; each collect re-collects the upstream Preferences
 * flow through LlmModelCollector.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LlmModelFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LlmModelCollector(collector))
    }
}
