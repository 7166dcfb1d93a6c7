/*
 * Exposes the provider setting as a Flow<String>; each collect re-collects the upstream
 * Preferences flow through LlmProviderCollector, caching nothing.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LlmProviderFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LlmProviderCollector(collector))
    }
}
