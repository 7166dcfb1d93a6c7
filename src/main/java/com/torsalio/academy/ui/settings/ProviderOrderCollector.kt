/*
 * Stores each emitted provider order in the view model, then rebuilds the display items from the
 * current profiles so the list reflects it.
 */
package com.torsalio.academy.ui.settings

import kotlinx.coroutines.flow.FlowCollector

/** Collect provider ordering and rebuild display items. */
internal class ProviderOrderCollector(
    private val viewModel: ModelManageViewModel,
) : FlowCollector<List<String>> {

    override suspend fun emit(order: List<String>) {
        viewModel._providerOrder.value = order
        viewModel._items.value = viewModel.buildItems(viewModel._profiles.value)
    }
}
