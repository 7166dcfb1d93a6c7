/*
 * Maps each Preferences snapshot from the settings store to the set of disabled provider keys.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisabledProvidersFlow(
    private val upstream: Flow<*>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // The upstream must emit Preferences, or the cast below fails with ClassCastException.
        upstream.collect(
            FlowCollector { value ->
                val prefs = value as Preferences
                // An absent key yields an empty set, so collectors never receive null.
                val set = prefs[SettingsRepository.Keys.DISABLED_PROVIDERS] ?: emptySet()
                // Emits once per upstream snapshot, even when the set has not changed.
                collector.emit(set)
            }
        )
    }
}
