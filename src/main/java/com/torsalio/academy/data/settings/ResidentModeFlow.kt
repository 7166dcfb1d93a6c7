/*
 * Exposes the resident-mode setting as a ResidentMode flow, piping the upstream Preferences flow
 * through a ResidentModeCollector on each collect.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ResidentModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<ResidentMode> {
    override suspend fun collect(collector: FlowCollector<ResidentMode>) {
        upstream.collect(ResidentModeCollector(collector, repository))
    }
}
