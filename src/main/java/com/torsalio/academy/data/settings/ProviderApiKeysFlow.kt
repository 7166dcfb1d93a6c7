/*
 * Exposes the stored provider API keys as a flow of maps by wrapping the preferences flow. Each
 * collect call subscribes upstream afresh and sends every preferences snapshot through a new
 * ProviderApiKeysCollector.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of `Flow<Map<String,String>>` that reads
 * provider-api-keys from the JSON preference blob.
 */
internal class ProviderApiKeysFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, String>>) {
        flow.collect(ProviderApiKeysCollector(collector, repository))
    }
}
