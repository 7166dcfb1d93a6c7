/*
 * Exposes the web-search toggle as a boolean flow. Each collection subscribes upstream and routes
 * every preferences snapshot through a new WebSearchEnabledCollector.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of `Flow<Boolean>` that reads
 * web-search-enabled from the preference flow.
 */
internal class WebSearchEnabledFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(WebSearchEnabledCollector(collector))
    }
}
