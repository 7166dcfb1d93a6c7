/*
 * Exposes the default-home setting as a HomeTab flow, piping the upstream Preferences flow through
 * a DefaultHomeCollector each time it is collected.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class DefaultHomeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<HomeTab> {
    override suspend fun collect(collector: FlowCollector<HomeTab>) {
        upstream.collect(DefaultHomeCollector(collector, repository))
    }
}
