/*
 * Stores the captured path under the workspace key when invoked with mutable preferences,
 * replacing any earlier value.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWorkspacePath(
    private val path: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.WORKSPACE_PATH] = path
    }
}
