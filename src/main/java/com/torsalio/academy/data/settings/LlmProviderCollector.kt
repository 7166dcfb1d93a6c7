/*
 * Maps each Preferences snapshot to the stored provider string, emitting a fixed default name when
 * that key is absent.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LlmProviderCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.LLM_PROVIDER] ?: "deepseek")
    }
}
