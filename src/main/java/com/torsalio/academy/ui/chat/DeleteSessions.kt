/*
 * Function object passing a whole list of sessions to ChatViewModel.deleteSessions in a single
 * call.
 */
package com.torsalio.academy.ui.chat

import com.torsalio.academy.data.chat.SessionEntity

private class DeleteSessions(private val viewModel: ChatViewModel) : (List<SessionEntity>) -> Unit {
    override fun invoke(sessions: List<SessionEntity>) {
        viewModel.deleteSessions(sessions)
    }
}
