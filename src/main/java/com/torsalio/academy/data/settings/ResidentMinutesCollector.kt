/*
 * Maps each Preferences snapshot to the resident-minutes Int and forwards it to the wrapped
 * collector.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ResidentMinutesCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key gives 15.
        collector.emit(value[SettingsRepository.Keys.RESIDENT_MINUTES] ?: 15)
    }
}
