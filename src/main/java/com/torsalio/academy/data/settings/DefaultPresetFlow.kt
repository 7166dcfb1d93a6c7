/*
 * Exposes the default-preset setting as a string flow. Each collection subscribes to the
 * preferences flow and maps every snapshot through a new DefaultPresetCollector.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of `Flow<String>` that reads
 * default preset from the preference flow.
 */
internal class DefaultPresetFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(DefaultPresetCollector(collector))
    }
}
