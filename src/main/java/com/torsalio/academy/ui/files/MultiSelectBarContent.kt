/*
 * Shows the files screen's bulk-action bar only while multi-select is on and search is off. Share
 * and cancel call the view model, while copy, move and delete only set the shared target mode or
 * batch-delete flag for other code to act on.
 */
package com.torsalio.academy.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Multi-select bar content of the files screen, shown while multi-select
 * is active and search is not.
 */
class MultiSelectBarContent(
    private val searchActive: Boolean,
    private val vm: FilesViewModel,
    private val state: State<FilesUiState>,
    private val targetMode: MutableState<TargetMode>,
    private val showBatchDelete: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (state.value.isMultiSelect && !searchActive) {
            val selSize = state.value.selection.size
            // Reads state.value when clicked, not when composed, so the current selection is
            // shared as a list.
            val shareClick = remember(vm, state) {
                { vm.sharePaths(state.value.selection.toList()) }
            }
            // Remembered without keys, so the bar gets the same callback objects on every
            // recomposition.
            val copyClick = remember { {
                targetMode.value = TargetMode.COPY
            } }
            val moveClick = remember { {
                targetMode.value = TargetMode.MOVE
            } }
            val deleteClick = remember { {
                showBatchDelete.value = true
            } }
            val cancelClick = remember(vm) { { vm.exitMultiSelect() } }
            // selectionCount is read during composition, so the bar updates when the selection
            // changes.
            MultiSelectBar(
                selectionCount = selSize,
                onShare = shareClick,
                onCopy = copyClick,
                onMove = moveClick,
                onDelete = deleteClick,
                onCancel = cancelClick
            )
        }
    }
}
