/*
 * Maps each Preferences snapshot to the chat-background string and forwards it to the wrapped
 * collector.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ChatBackgroundCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key gives "none".
        collector.emit(value[SettingsRepository.Keys.CHAT_BACKGROUND] ?: "none")
    }
}
