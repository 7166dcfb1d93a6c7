/*
 * Maps each Preferences snapshot to the default-home HomeTab and forwards it.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class DefaultHomeCollector(
    private val collector: FlowCollector<HomeTab>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[SettingsRepository.Keys.DEFAULT_HOME]?.let {
                // A stored name matching no HomeTab constant makes valueOf throw, so the result
                // falls back to CHAT, the same as an unset key.
                runCatching { HomeTab.valueOf(it) }.getOrDefault(HomeTab.CHAT)
            } ?: HomeTab.CHAT,
        )
    }
}
