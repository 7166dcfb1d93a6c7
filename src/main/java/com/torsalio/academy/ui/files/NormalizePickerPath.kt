package com.torsalio.academy.ui.files

/**
 * Normalizes [path] against the picker [roots].
 */
internal suspend fun normalizePickerPath(path: String, roots: List<String>): String =
    normalizeInRoots(path, roots)
