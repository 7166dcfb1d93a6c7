package com.torsalio.academy.ui.files

import java.io.File

/** A single regular file is shared as is; anything else is zipped first. */
suspend fun FilesViewModel.sharedFiles(paths: List<String>): List<File> {
    val files = paths.map { File(it) }
    // Only one regular file skips zipping; a lone directory, several paths, or an empty list all
    // go through zipForShare.
    return if (files.size == 1 && files.first().isFile) {
        files
    } else {
        // zipForShare may return null, and then the result is an empty list rather than an error,
        // so callers must handle having nothing to share.
        listOfNotNull(repository.zipForShare(paths))
    }
}
