/*
 * Updates one provider's entry in a provider-to-key map that is stored as a single JSON string
 * preference.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 存入或清除 provider → API key。 */
internal fun MutablePreferences.setProviderApiKey(apiKey: String, provider: String, repository: SettingsRepository) {
    // An absent or undecodable value becomes an empty map, so corrupt data is overwritten rather
    // than thrown.
    val current = this[SettingsRepository.Keys.PROVIDER_API_KEYS]?.let { runCatching { Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) }.getOrNull() }.orEmpty()
    // A blank key removes the provider; otherwise the trimmed key replaces any earlier one.
    val next = if (apiKey.isBlank()) current - provider else current + (provider to apiKey.trim())
    this[SettingsRepository.Keys.PROVIDER_API_KEYS] = Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), next)
}
