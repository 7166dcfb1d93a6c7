/*
 * Exposes the chat-background setting as a String flow by running the upstream Preferences flow
 * through a wrapping collector on each collect.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class ChatBackgroundFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ChatBackgroundCollector(collector))
    }
}
