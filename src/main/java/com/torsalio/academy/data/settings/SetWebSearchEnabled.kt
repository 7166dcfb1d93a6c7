/*
 * Stores the captured flag under the web search key when invoked with mutable preferences.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWebSearchEnabled(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SettingsRepository.Keys.WEB_SEARCH_ENABLED] = enabled
    }
}
