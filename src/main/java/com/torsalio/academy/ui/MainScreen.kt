package com.torsalio.academy.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torsalio.academy.R
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.data.files.FileRepository
import com.torsalio.academy.data.settings.HomeTab
import com.torsalio.academy.data.settings.SettingsRepository
import com.torsalio.academy.ui.chat.ChatScreen
import com.torsalio.academy.ui.files.FileEditorScreen
import com.torsalio.academy.ui.files.FilesScreen
import com.torsalio.academy.ui.files.FilesViewModel
import com.torsalio.academy.ui.files.ImagePreviewOverlay
import com.torsalio.academy.ui.settings.SettingsScreen
import com.torsalio.academy.ui.terminal.TerminalScreen
import java.io.File

private val TABS = listOf(
    TabInfo(HomeTab.CHAT, R.string.tab_chat, Icons.AutoMirrored.Filled.Chat, Icons.AutoMirrored.Outlined.Chat),
    TabInfo(HomeTab.FILES, R.string.tab_files, Icons.Filled.Folder, Icons.Outlined.Folder),
    TabInfo(HomeTab.SETTINGS, R.string.tab_settings, Icons.Filled.Settings, Icons.Outlined.Settings),
)

@Composable
fun MainScreen(repository: SettingsRepository) {
    // The stored default is not known on the first frame, so Chat is shown until the repository
    // emits.
    val defaultHome by repository.defaultHome.collectAsState(initial = HomeTab.CHAT)
    // Current tab, or null until the user picks one — resolved to the default
    // below, so it follows the default automatically until a manual tap. Saved
    // so a rotation keeps the open tab.
    var selectedTabName by rememberSaveable { mutableStateOf<String?>(null) }
    // A saved name that matches no HomeTab entry falls back to the default tab.
    val selectedTab = selectedTabName?.let { name -> HomeTab.entries.firstOrNull { it.name == name } } ?: defaultHome
    // Whether the Terminal screen is shown on top of the tabs. Saved across
    // rotations.
    var terminalOpen by rememberSaveable { mutableStateOf(false) }
    // Directory the Terminal screen opens in; null for its default. Set by the
    // file browser; the Settings entry point leaves it null.
    var terminalInitialDir by rememberSaveable { mutableStateOf<String?>(null) }
    // Path of the file currently being edited in the in-app editor. Cleared
    // when the user closes the editor.
    var editingPath by rememberSaveable { mutableStateOf<String?>(null) }
    // Path of an image being previewed, opened by tapping an image file in the
    // browser. Cleared when the preview is closed.
    var previewPath by rememberSaveable { mutableStateOf<String?>(null) }

    // Remembered once so recompositions (e.g. on every inset change) reuse the
    // same repository. The FilesViewModel is shared here so the browser's state
    // outlives switching away from the Files tab.
    val appContext = LocalContext.current.applicationContext
    // Declared above the Terminal early return, so opening the Terminal keeps this repository and
    // the view model instead of discarding them.
    val fileRepository = remember { FileRepository(appContext) }
    val filesViewModel: FilesViewModel = viewModel()

    // The Terminal replaces the whole screen, tabs and navigation bar included.
    if (terminalOpen) {
        // Returning here drops everything composed below from the composition, including the tab
        // state holder and the nav bar's interaction sources.
        TerminalScreen(initialDir = terminalInitialDir) { terminalOpen = false }
        return
    }

    val density = LocalDensity.current
    val imePx = WindowInsets.ime.getBottom(density).toFloat()
    // Must stay equal to the NavigationBar height set below, or the padding and the hide threshold
    // drift from the drawn bar.
    val navBarPx = with(density) { 76.dp.toPx() }
    // Bottom clearance the content still needs for the nav bar: whatever part
    // of it the keyboard doesn't already cover.
    val bottomPad: Dp = with(density) { (navBarPx - imePx).coerceAtLeast(0f).toDp() }
    // The nav bar hides once the keyboard is at least as tall as it.
    val navVisible = imePx < navBarPx
    val windowHeightPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }
    // How far the keyboard rises above the nav bar, as a 0..1 fraction of 30%
    // of the screen height.
    val zoomDivisor = 0.3f * windowHeightPx
    // Worked example: a 2400 px screen gives a divisor of 720 px; with a 209 px nav bar and a 569
    // px keyboard the lift is 360 px, so the zoom is 0.5. A keyboard shorter than the bar gives 0,
    // and a lift over 720 px is clamped to 1.
    val inputLiftPx = (imePx - navBarPx).coerceAtLeast(0f)
    val keyboardZoom = (inputLiftPx / zoomDivisor).coerceIn(0f, 1f)

    Box(Modifier.fillMaxSize()) {
        // Keeps the Files tab's saved state while other tabs are shown.
        val saveableStateHolder = rememberSaveableStateHolder()
        // No content insets: the navigation bar is an overlay drawn on top.
        Scaffold(
            bottomBar = {},
            contentWindowInsets = WindowInsets(0),
        ) { padding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                when (selectedTab) {
                    // Chat gets the raw padding and zoom values and applies them itself; the other
                    // tabs are padded by a wrapping Box.
                    HomeTab.CHAT -> ChatScreen(bottomPad = bottomPad, imeZoom = keyboardZoom)
                    // Only the Files tab is wrapped, so it alone keeps its saved state under the
                    // "files" key; Chat and Settings start fresh after switching away.
                    HomeTab.FILES -> saveableStateHolder.SaveableStateProvider("files") {
                        FileTabContent(
                            editingPath = editingPath,
                            previewPath = previewPath,
                            bottomPad = bottomPad,
                            fileRepository = fileRepository,
                            filesViewModel = filesViewModel,
                            onOpenFile = { entry ->
                                if (entry.isDirectory) {
                                    // Directories are browsed in place and never reach the editor.
                                    filesViewModel.load(entry.path)
                                } else {
                                    // Every other entry opens in the editor; images reach the
                                    // preview only through onOpenImage.
                                    editingPath = entry.path
                                }
                            },
                            onOpenImage = { entry -> previewPath = entry.path },
                            onCloseEditor = {
                                editingPath = null
                                previewPath = null
                            },
                            onOpenTerminal = { absolutePath ->
                                terminalInitialDir = absolutePath
                                terminalOpen = true
                            },
                        )
                    }
                    HomeTab.SETTINGS -> Box(Modifier.fillMaxSize().padding(bottom = bottomPad)) {
                        SettingsScreen(repository) {
                            // Clears any directory left by the file browser so the Settings entry
                            // point opens the Terminal at its default.
                            terminalInitialDir = null
                            terminalOpen = true
                        }
                    }
                }
            }
        }

        // Floating navigation bar on top of every tab's content, hidden while
        // the keyboard covers it.
        AnimatedVisibility(
            visible = navVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing)) { it } +
                fadeIn(animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing)),
            exit = slideOutVertically(animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing)) { it } +
                fadeOut(animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing)),
        ) {
            val hapticFeedback = LocalHapticFeedback.current
            // Thin top divider in a translucent outline colour.
            val outline = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)
            NavigationBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .drawBehind {
                        val strokeWidth = 1.dp.toPx()
                        drawLine(
                            color = outline,
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = strokeWidth,
                        )
                    },
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
                tonalElevation = 0.dp,
            ) {
                TABS.forEach { info ->
                    val selected = selectedTab == info.tab
                    val iconScale = animateFloatAsState(if (selected) 1.1f else 1f, label = "tabIconScale")
                    // Remembered by position inside the loop, so each tab keeps its own source
                    // only while TABS keeps its order.
                    val itemInteraction = remember { MutableInteractionSource() }
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            selectedTabName = info.tab.name
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                        },
                        interactionSource = itemInteraction,
                        label = { MainScreenTabLabel(info)() },
                        icon = { MainScreenTabCrossfade(selected, info, iconScale)() },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                            unselectedIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                            selectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                            unselectedTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                            indicatorColor = Color.Transparent,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
internal fun FileTabContent(
    editingPath: String?,
    previewPath: String?,
    bottomPad: Dp,
    fileRepository: FileRepository,
    filesViewModel: FilesViewModel,
    onOpenFile: (FileEntry) -> Unit,
    onOpenImage: (FileEntry) -> Unit,
    onCloseEditor: () -> Unit,
    onOpenTerminal: (String) -> Unit,
) {
    // Resolved once per path change; if the file disappears later while the path stays the same,
    // this value is not recomputed.
    val editingFile = remember(editingPath) { editingPath?.let { fileRepository.toFileEntry(File(it)) } }
    val previewFile = remember(previewPath) { previewPath?.let { fileRepository.toFileEntry(File(it)) } }
    // A saved path whose file no longer resolves closes the editor/preview.
    LaunchedEffect(editingPath, editingFile) {
        // A null path means nothing is open, so only a non-null path that failed to resolve closes
        // anything.
        if (editingPath != null && editingFile == null) {
            onCloseEditor()
        }
    }
    LaunchedEffect(previewPath, previewFile) {
        if (previewPath != null && previewFile == null) {
            // onCloseEditor clears both paths, so a missing preview file also closes the editor,
            // and the reverse.
            onCloseEditor()
        }
    }
    Box(Modifier.fillMaxSize().padding(bottom = bottomPad)) {
        // When both an editor path and a preview path resolve, the editor wins and the preview
        // stays hidden.
        if (editingFile != null) {
            FileEditorScreen(
                editingFile,
                fileRepository,
                onCloseEditor,
                {
                    // The listing is reloaded before closing, so the browser underneath shows the
                    // current directory contents.
                    filesViewModel.refresh()
                    onCloseEditor()
                },
                onOpenFile,
                {
                    filesViewModel.refresh()
                    onCloseEditor()
                },
            )
        } else if (previewFile != null) {
            // The preview takes a File rebuilt from the entry's path rather than the entry itself.
            ImagePreviewOverlay(File(previewFile.path), previewFile.name, onCloseEditor)
        } else {
            FilesScreen(onOpenTerminal, onOpenFile, onOpenImage)
        }
    }
}
