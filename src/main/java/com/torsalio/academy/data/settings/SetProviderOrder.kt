/*
 * Saves the provider ordering as a JSON array string preference.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 持久化 provider 顺序，重复项去除。 */
internal fun MutablePreferences.setProviderOrder(order: List<String>) {
    // distinct keeps each name's first position, so [a, b, a] is saved as [a, b].
    this[SettingsRepository.Keys.PROVIDER_ORDER] =
        Json.encodeToString(ListSerializer(String.serializer()), order.distinct())
}
