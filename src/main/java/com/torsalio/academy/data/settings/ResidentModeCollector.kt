/*
 * Maps each Preferences snapshot to the stored ResidentMode and forwards it downstream.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ResidentModeCollector(
    private val collector: FlowCollector<ResidentMode>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[SettingsRepository.Keys.RESIDENT_MODE]?.let {
                // An unknown stored name makes valueOf throw; the throw is caught here, so the
                // value becomes OFF, the same as an unset key.
                runCatching { ResidentMode.valueOf(it) }.getOrDefault(ResidentMode.OFF)
            } ?: ResidentMode.OFF,
        )
    }
}
