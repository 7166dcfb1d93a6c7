/*
 * Maps each Preferences snapshot it receives to the background-dynamic flag and forwards it
 * downstream.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class BackgroundDynamicCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields false.
        collector.emit(value[SettingsRepository.Keys.BACKGROUND_DYNAMIC_ENABLED] ?: false)
    }
}
