/*
 * Function object forwarding each goal string unchanged to ChatViewModel.attachGoal.
 */
package com.torsalio.academy.ui.chat

private class AttachGoal(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(goal: String) {
        viewModel.attachGoal(goal)
    }
}
