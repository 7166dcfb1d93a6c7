package com.torsalio.academy.ui.files

import com.torsalio.academy.data.files.FileEntry

import java.io.File

/** Builds entries for the given paths, skipping those that no longer exist. */
fun resolveShortcutEntries(paths: List<String>): List<FileEntry> =
    paths.mapNotNull { path ->
        val file = File(path)
        // Paths that no longer exist are dropped, not reported; the remaining entries keep the
        // order of the favorites list.
        if (file.exists()) {
            FileEntry(
                name = file.name,
                path = path,
                isDirectory = file.isDirectory,
                size = file.length(),
                lastModifiedMillis = file.lastModified(),
            )
        } else {
            null
        }
    }
