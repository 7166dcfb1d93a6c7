/*
 * Two-argument function object forwarding a session id and new title to
 * ChatViewModel.renameSession.
 */
package com.torsalio.academy.ui.chat

private class RenameSession(private val viewModel: ChatViewModel) : (Long, String) -> Unit {
    override fun invoke(sessionId: Long, title: String) {
        viewModel.renameSession(sessionId, title)
    }
}
