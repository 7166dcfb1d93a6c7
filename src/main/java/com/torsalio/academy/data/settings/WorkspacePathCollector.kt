/*
 * Emits the stored workspace path for each preferences snapshot. If none is stored, it emits the
 * absolute path of a "workspace" entry under repository.context.filesDir. That File is only used
 * to build the path and is never created on disk.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * Collector that reads workspace-path.
 * Returns `File(context.filesDir, "workspace").absolutePath` when no value is stored.
 */
internal class WorkspacePathCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
    private val repository: SettingsRepository,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        collector.emit(prefs[SettingsRepository.Keys.WORKSPACE_PATH] ?: File(repository.context.filesDir, "workspace").absolutePath)
    }
}
