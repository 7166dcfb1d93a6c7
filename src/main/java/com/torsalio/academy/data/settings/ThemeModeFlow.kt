/*
 * Turns each upstream Preferences snapshot into a ThemeMode by matching the stored name against
 * the enum constants, emitting one mode per snapshot.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val upstream: Flow<*>,
    private val repository: SettingsRepository
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(
            FlowCollector { value ->
                val prefs = value as Preferences
                val it = prefs[SettingsRepository.Keys.THEME_MODE]
                // Missing or unknown stored values fall back to SYSTEM
                val mode = if (it != null) {
                    try {
                        // valueOf matches names exactly and case-sensitively, and throws
                        // IllegalArgumentException for anything else, which the catch turns into
                        // null.
                        ThemeMode.valueOf(it)
                    } catch (e: Throwable) {
                        null
                    }
                } else {
                    null
                } ?: ThemeMode.SYSTEM
                // Every snapshot produces an emission, including one whose mode is unchanged.
                collector.emit(mode)
            }
        )
    }
}
