/*
 * Reads the provider order from each upstream Preferences snapshot and emits it as a list of
 * strings, decoding the stored JSON text with kotlinx.serialization.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ProviderOrderFlow(
    private val upstream: Flow<*>,
    private val repository: SettingsRepository
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(
            FlowCollector { value ->
                val prefs = value as Preferences
                val raw = prefs[SettingsRepository.Keys.PROVIDER_ORDER]
                // Stored as a JSON array; unreadable values give an empty order
                val order = raw?.let {
                    try {
                        // For example, stored text ["a","b"] yields listOf("a", "b"); catching
                        // Throwable also covers malformed text and non-string elements.
                        Json.decodeFromString(ListSerializer(String.serializer()), it)
                    } catch (e: Throwable) {
                        null
                    }
                } ?: emptyList()
                // Emits even when the key is unset, so each snapshot gives collectors a list.
                collector.emit(order)
            }
        )
    }
}
