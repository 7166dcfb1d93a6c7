/*
 * Creates the named subfolder on the IO dispatcher, then points the shared directory state at it
 * only if creation succeeded.
 */
package com.torsalio.academy.ui.files

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Create the folder then navigate into it.
 */
internal suspend fun createFolderSelection(
    childName: String,
    currentDir: MutableState<File>,
) {
    val created = withContext(Dispatchers.IO) {
        File(currentDir.value, childName).mkdir()
    }

    // mkdir returns false when the folder already exists or cannot be made, so the current
    // directory stays unchanged then.
    if (created) {
        currentDir.value = File(currentDir.value, childName)
    }
}
