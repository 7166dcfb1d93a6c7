/*
 * Draws the files tab from screen state held in MutableState holders and turns writes to those
 * holders into the callbacks FileTabContent expects. Each invoke reads the current editing and
 * preview paths, builds four remembered callbacks that write back into the same holders, and hands
 * both values and callbacks to FileTabContent. The callbacks capture the holders, not their
 * values, so they stay valid across recompositions. They are rebuilt only when a holder, the view
 * model or the state holder they use is replaced.
 */
package com.torsalio.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.unit.Dp
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.data.files.FileRepository
import com.torsalio.academy.ui.files.FilesViewModel

internal class MainScreenFileTabsContent(
    private val bottomPad: Dp,
    private val fileRepository: FileRepository,
    private val filesViewModel: FilesViewModel,
    private val editingPath: MutableState<String?>,
    private val previewPath: MutableState<String?>,
    private val saveableStateHolder: SaveableStateHolder,
    private val terminalInitialDir: MutableState<String?>,
    private val terminalOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading value here subscribes this composable to the holder, so a callback that sets a
        // new path causes a recomposition that passes the new path down.
        val currentEditingPath = editingPath.value
        val currentPreviewPath = previewPath.value

        // Opening a file for editing also records it as recently used.
        val onEditFile: (FileEntry) -> Unit = remember(editingPath, filesViewModel) {
            { entry: FileEntry ->
                editingPath.value = entry.path
                filesViewModel.recordRecent(entry.path)
            }
        }

        // Works like onEditFile but for the preview path; it writes only previewPath and also
        // records the file as recent.
        val onPreviewFile: (FileEntry) -> Unit = remember(previewPath, filesViewModel) {
            { entry: FileEntry ->
                previewPath.value = entry.path
                filesViewModel.recordRecent(entry.path)
            }
        }

        // Closing clears both open paths and drops the saved state of the files tab.
        val onClose: () -> Unit = remember(editingPath, previewPath, saveableStateHolder) {
            {
                editingPath.value = null
                previewPath.value = null
                // removeState clears only state saved under exactly the key "files"; tabs saved
                // under any other key keep their rememberSaveable values.
                saveableStateHolder.removeState("files")
            }
        }

        // The directory is written before the open flag, so the terminal's starting folder is
        // already set when terminalOpen turns true.
        val onOpenTerminal: (String) -> Unit = remember(terminalInitialDir, terminalOpen) {
            { dir: String ->
                terminalInitialDir.value = dir
                terminalOpen.value = true
            }
        }

        FileTabContent(
            currentEditingPath,
            currentPreviewPath,
            bottomPad,
            fileRepository,
            filesViewModel,
            onEditFile,
            onPreviewFile,
            onClose,
            onOpenTerminal
        )
    }
}
