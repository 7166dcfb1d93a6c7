/*
 * Hands browse-path normalization to the view model's repository and returns its result unchanged.
 */
package com.torsalio.academy.ui.files

suspend fun FilesViewModel.normalizedBrowsePath(path: String): String =
    repository.normalizeNavigationPath(path)
