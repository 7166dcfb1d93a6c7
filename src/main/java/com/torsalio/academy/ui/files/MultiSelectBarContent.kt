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
    private val stateDelegate: State<FilesUiState>,
    private val targetModeDelegate: MutableState<TargetMode>,
    private val showBatchDeleteDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The bar stays hidden during search, even while multi-select is on.
        if (stateDelegate.value.isMultiSelect && !searchActive) {
            // Reading the size here makes the bar recompose whenever the selection changes.
            val selSize = stateDelegate.value.selection.size
            // The lambda reads the selection at click time, so it need not be rebuilt when the
            // selection changes.
            val shareClick = remember(vm, stateDelegate) {
                { vm.sharePaths(stateDelegate.value.selection.toList()) }
            }
            val copyClick = remember { {
                targetModeDelegate.value = TargetMode.COPY
            } }
            val moveClick = remember { {
                targetModeDelegate.value = TargetMode.MOVE
            } }
            val deleteClick = remember { {
                showBatchDeleteDelegate.value = true
            } }
            val cancelClick = remember(vm) { { vm.exitMultiSelect() } }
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
