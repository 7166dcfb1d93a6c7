package com.torsalio.academy.ui.files

import com.torsalio.academy.data.files.FileEntry

/**
 * Loads the directory listing for [path] together with the entries of the favorite shortcuts.
 */
suspend fun FilesViewModel.refreshEntries(path: String): Pair<List<FileEntry>, List<FileEntry>> {
    val listed = repository.listDirectory(path)
    val favoritesPaths = favoritesRepository.current()
    // The first element is the directory listing, the second the favorite shortcuts.
    return listed to resolveShortcutEntries(favoritesPaths)
}
