/*
 * Function object that hands one SessionEntity to ChatViewModel.deleteSession, with no checks of
 * its own.
 */
package com.torsalio.academy.ui.chat

import com.torsalio.academy.data.chat.SessionEntity

private class DeleteSession(private val viewModel: ChatViewModel) : (SessionEntity) -> Unit {
    override fun invoke(session: SessionEntity) {
        viewModel.deleteSession(session)
    }
}
