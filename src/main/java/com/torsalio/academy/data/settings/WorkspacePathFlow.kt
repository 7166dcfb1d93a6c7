/*
 * Exposes the workspace path as a string flow. Each collection wraps the downstream collector in a
 * WorkspacePathCollector and hands it the repository, which it needs to build the default
 * location.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of `Flow<String>` that reads
 * workspace-path from the preference flow.
 */
internal class WorkspacePathFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        flow.collect(WorkspacePathCollector(collector, repository))
    }
}
