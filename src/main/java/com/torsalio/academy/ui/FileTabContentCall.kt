/*
 * Stores every argument of a FileTabContent call at construction so the files tab can later be
 * drawn by invoking the object with no arguments. invoke passes the stored values through
 * unchanged, in the order FileTabContent declares them.
 */
package com.torsalio.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.data.files.FileRepository
import com.torsalio.academy.ui.files.FilesViewModel

/** Holds the arguments of a [FileTabContent] call so it can be run again with the same values. */
internal class FileTabContentCall(
    private val editingPath: String?,
    private val previewPath: String?,
    private val bottomPad: Dp,
    private val fileRepository: FileRepository,
    private val filesViewModel: FilesViewModel,
    private val onEditFile: (FileEntry) -> Unit,
    private val onPreviewFile: (FileEntry) -> Unit,
    private val onClose: () -> Unit,
    private val onOpenTerminal: (String) -> Unit
) {
    /**
     * Being composable, invoke can only run inside a composition, and each run emits
     * FileTabContent again with the same fixed values.
     */
    @Composable
    operator fun invoke() {
        FileTabContent(
            editingPath,
            previewPath,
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
