/*
 * Exposes the background-dynamic flag as a Boolean flow, subscribing to the upstream Preferences
 * flow anew on each collect.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class BackgroundDynamicFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The caller's collector is wrapped, so every snapshot is mapped before delivery.
        upstream.collect(BackgroundDynamicCollector(collector))
    }
}
