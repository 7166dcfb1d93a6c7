/*
 * Function object passing the filter string straight to ChatViewModel.setSessionFilter.
 */
package com.torsalio.academy.ui.chat

private class SetSessionFilter(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(filter: String) {
        viewModel.setSessionFilter(filter)
    }
}
