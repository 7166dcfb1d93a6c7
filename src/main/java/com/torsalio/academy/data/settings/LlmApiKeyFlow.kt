/*
 * Turns each Preferences snapshot from upstream into the stored LLM API key, with one emission per
 * snapshot.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LlmApiKeyFlow(
    private val upstream: Flow<*>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            FlowCollector { value ->
                val prefs = value as Preferences
                // An unset key still emits, as an empty string.
                val key = prefs[SettingsRepository.Keys.LLM_API_KEY] ?: ""
                collector.emit(key)
            }
        )
    }
}
