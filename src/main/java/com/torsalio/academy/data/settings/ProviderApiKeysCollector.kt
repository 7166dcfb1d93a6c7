/*
 * Decodes the JSON blob in each preferences snapshot into a string map and emits it downstream,
 * one map per snapshot.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.json.Json

/**
 * Collector that decodes the stored JSON string into `Map<String,String>`.
 * Emits an empty map when nothing is stored or the JSON cannot be decoded.
 */
internal class ProviderApiKeysCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, String>>,
    private val repository: SettingsRepository,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        val raw = prefs[SettingsRepository.Keys.PROVIDER_API_KEYS]
        // Because runCatching wraps the decode, a missing entry and undecodable JSON both emit an
        // empty map instead of throwing; for example, "{\"a\":\"x\"}" emits mapOf("a" to "x").
        collector.emit(raw?.let { runCatching { Json.decodeFromString<Map<String, String>>(it) }.getOrNull() } ?: emptyMap())
    }
}
