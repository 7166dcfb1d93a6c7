package com.torsalio.academy.ui.settings

import kotlinx.coroutines.flow.FlowCollector

/** Collect disabled providers and update mutable state. */
internal class DisabledFlowCollector(
    private val viewModel: ModelManageViewModel,
) : FlowCollector<Set<String>> {

    override suspend fun emit(value: Set<String>) {
        // Each emission replaces the whole disabled set; nothing is merged.
        viewModel._disabled.value = value
    }
}
