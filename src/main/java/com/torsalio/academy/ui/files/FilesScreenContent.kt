/*
 * Builds the file-manager screen, reading the view model's uiState and keeping the open or closed
 * state of search, menus and dialogs as local remembered flags. Top-bar actions and list callbacks
 * either call the view model directly or set one of these flags. The dialogs drawn at the end then
 * act on the view model's current selection. Row actions on a single file first enter select mode
 * and add that path to the selection, so the same dialogs serve both single-item and multi-select
 * operations.
 */
package com.torsalio.academy.ui.files

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.ui.components.AppTopBar
import kotlinx.coroutines.launch

/**
 * The default onOpenEditor sends files that isImageFile accepts to onOpenImage and all others to
 * onOpenFile. This works because a Kotlin default value may refer to parameters declared before
 * it.
 */
@Composable
fun FilesScreen(
    onOpenTerminal: (String) -> Unit = {},
    onOpenFile: (FileEntry) -> Unit = {},
    onOpenImage: (FileEntry) -> Unit = {},
    onOpenEditor: (FileEntry) -> Unit = { if (isImageFile(it.name)) onOpenImage(it) else onOpenFile(it) }
) {
    // viewModel() keeps this instance in the nearest ViewModelStoreOwner, so directory, selection
    // and clipboard state outlive recompositions of this screen.
    val vm: FilesViewModel = viewModel()
    val appContext = LocalAppContext.current
    val uiState by vm.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // These flags use plain remember, not the view model, so they are lost when the screen leaves
    // composition.
    val searchOpenState = remember { mutableStateOf(false) }
    val showChmodState = remember { mutableStateOf(false) }
    val showCompressState = remember { mutableStateOf(false) }
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    val showMoreMenuState = remember { mutableStateOf(false) }
    val showNewFileState = remember { mutableStateOf(false) }
    val showNewFolderState = remember { mutableStateOf(false) }
    // Its open flag decides whether TargetPickerDialog is drawn at the bottom of the Scaffold
    // content, and the same instance is shared with the bottom bar.
    val targetModeState = remember { TargetPickerState() }

    // OpenMultipleDocuments hands back a list of content URIs, which is empty if the picker is
    // cancelled. The files are read through the app context's contentResolver.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        vm.importPickedFiles(
            uris = uris,
            resolver = appContext.contentResolver,
            onDone = { imported, errors ->
                val msg = buildString {
                    // The message is built from the counts. For example, 3 imported and 1 failed
                    // gives "已导入 3 个文件，失败 1 个", and 0 imported with 2 failed gives "导入失败 2 个".
                    if (imported > 0) append("已导入 $imported 个文件")
                    if (errors > 0) append(if (isEmpty()) "导入失败 $errors 个" else "，失败 $errors 个")
                    // This text appears only when both counts are zero, which is the case for a
                    // cancelled picker with an empty URI list.
                    if (isEmpty()) append("未选择文件")
                }
                scope.launch { showSnackbarOnce(snackbarHostState, msg) }
            }
        )
    }

    // Keying on Unit makes the first directory load run once, when the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { vm.loadCurrentDir() }

    // Keyed on the message, so each new message restarts the effect. showSnackbar suspends until
    // the snackbar is dismissed, and only then is the message cleared. If a newer message arrives
    // first, the effect is cancelled before clearMessage runs.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { msg -> snackbarHostState.showSnackbar(msg); vm.clearMessage() }
    }

    // While search is open the top bar shows no actions
    val searchActive = searchOpenState.value

    // The bottom bar collects uiState again as a State object. MultiSelectBarContent returns a
    // composable lambda that the trailing () invokes at once, and it also receives the
    // delete-confirm flag so it can open the same dialog.
    Scaffold(snackbarHost = { FilesSnackbarHost(snackbarHostState) },
        bottomBar = { MultiSelectBarContent(searchActive, vm, vm.uiState.collectAsState(), targetModeState, showDeleteConfirmState)() },
        topBar = {
            AppTopBar(
                title = "文件管理",
                actions = {
                    if (!searchActive) {
                        IconButton(onClick = { searchOpenState.value = true }) {
                            Icon(Icons.Default.Search, contentDescription = "搜索")
                        }
                        // The terminal opens in the directory currently shown.
                        IconButton(onClick = { onOpenTerminal(uiState.currentPath) }) {
                            Icon(Icons.Default.Terminal, contentDescription = "终端")
                        }
                        // The menu is handed the current mode and direction, and a pick is passed
                        // on to setSortMode.
                        SortMenu(uiState.sortMode, uiState.sortAscending, vm::setSortMode)
                        // The same button enters or leaves multi-select, and its icon below
                        // switches between Close and Checklist to match.
                        IconButton(
                            onClick = {
                                if (uiState.isMultiSelect) vm.exitMultiSelect() else vm.enterMultiSelect()
                            }
                        ) {
                            Icon(
                                if (uiState.isMultiSelect) Icons.Default.Close else Icons.Default.Checklist,
                                contentDescription = "多选"
                            )
                        }
                        // The Box groups the overflow button and its menu in one layout parent.
                        Box {
                            IconButton(onClick = { showMoreMenuState.value = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "更多")
                            }
                            // The menu only raises flags or starts the picker. The dialogs
                            // themselves are drawn further down, outside the top bar.
                            NewItemMenu(
                                expanded = showMoreMenuState.value,
                                onDismiss = { showMoreMenuState.value = false },
                                onNewFile = { showNewFileState.value = true },
                                onNewFolder = { showNewFolderState.value = true },
                                onImport = { importLauncher.launch(arrayOf("*/*")) },
                                showHidden = uiState.showHiddenFiles,
                                onToggleHidden = vm::toggleShowHidden,
                                viewMode = uiState.viewMode,
                                onViewModeChange = vm::setViewMode
                            )
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Closing search also clears the query, so the list goes back to showing every file.
            if (searchActive) FilesSearchField(uiState.searchQuery, vm::setSearchQuery) { searchOpenState.value = false; vm.setSearchQuery("") }
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The breadcrumb is rooted at "/" and navigates through the same navigateTo used
                // by folder taps.
                BreadcrumbBar(currentPath = uiState.currentPath, homeDir = "/", onNavigate = vm::navigateTo)
            }
            NoAllFilesPermissionBanner(
                hasPermission = AppSettings.isFilesPermissionEnabled,
                isAndroid11Plus = isAndroid11Plus(),
                onGrant = { rememberFilesPermissionAfterGrant() },
                onIgnore = { setFilesPermissionBannerHiddenForever() },
                onRequestPermission = { requestManageAllFilesPermission() }
            )
            // weight(1f) gives the list area whatever height is left below the search field,
            // breadcrumb and banner.
            Box(modifier = Modifier.weight(1f)) {
                // Loading takes priority over error, and error over empty, so a stale error stays
                // hidden while a reload runs.
                if (uiState.isLoading) {
                    FilesLoadingState()
                } else if (uiState.error != null) {
                    FilesErrorState(error = uiState.error, onRetry = vm::loadCurrentDir)
                } else if (uiState.filteredFiles.isEmpty()) {
                    // hasQuery lets the empty state tell "no matches" apart from an empty
                    // directory.
                    FilesEmptyState(hasQuery = uiState.searchQuery.isNotBlank())
                } else {
                    // Compress, delete, chmod and rename on one item all call enterSelectMode and
                    // toggleSelection with that path before acting, so the dialogs and
                    // renameSelected work on uiState.selectedPaths rather than on the path passed
                    // in. Rename has no dialog here and calls renameSelected with the new name
                    // directly.
                    FileGroupedList(
                        files = uiState.filteredFiles,
                        currentPath = uiState.currentPath,
                        viewMode = if (AppSettings.usageMode == "beginner") {
                            FileViewMode.CARD
                        } else {
                            uiState.viewMode
                        },
                        usageMode = AppSettings.usageMode,
                        onNavigate = vm::navigateTo,
                        onOpenEditor = onOpenEditor,
                        onOpenTerminal = onOpenTerminal,
                        onInstall = vm::onInstall,
                        onExecute = vm::onExecute,
                        onExtract = vm::onExtract,
                        onCompress = {
                            vm.enterSelectMode(); vm.toggleSelection(it); showCompressState.value = true
                        },
                        onDelete = {
                            vm.enterSelectMode(); vm.toggleSelection(it); showDeleteConfirmState.value = true
                        },
                        onRename = { sourcePath, newName ->
                            vm.enterSelectMode()
                            vm.toggleSelection(sourcePath)
                            vm.renameSelected(newName)
                        },
                        onPaste = vm::pasteToCurrentDir,
                        onChmod = {
                            vm.enterSelectMode(); vm.toggleSelection(it); showChmodState.value = true
                        },
                        onSelect = { vm.enterSelectMode(); vm.toggleSelection(it) },
                        onBatchDelete = { filePaths ->
                            vm.batchDelete(filePaths)
                        },
                        onRefresh = vm::loadCurrentDir
                    )
                }
            }
        }

        // Each dialog resets its own flag on confirm and on dismiss, so it disappears on the next
        // recomposition.
        if (showNewFileState.value) NewFileDialog(onConfirm = { vm.createFile(it); showNewFileState.value = false }, onDismiss = { showNewFileState.value = false })
        if (showNewFolderState.value) NewFolderDialog(onConfirm = { vm.createDirectory(it); showNewFolderState.value = false }, onDismiss = { showNewFolderState.value = false })
        // The compress dialog is drawn only while the selection is non-empty, and it receives the
        // clipboard paths as well as the selection.
        if (showCompressState.value && uiState.selectedPaths.isNotEmpty()) {
            CompressDialog(uiState.selectedPaths, uiState.clipboardPaths, vm::compressSelected) { showCompressState.value = false }
        }
        if (showChmodState.value) FilePermissionDialog(uiState.selectedPaths, vm::chmodSelected) { showChmodState.value = false }
        // This flag can be set from a row's delete action or from the bottom bar, and either way
        // the dialog deletes the current selection.
        if (showDeleteConfirmState.value) DeleteConfirmDialog(uiState.selectedPaths, vm::deleteSelected) { showDeleteConfirmState.value = false }
        if (targetModeState.open) TargetPickerDialog(vm, targetModeState)
    }
}
