/*
 * Provides the file browser's smaller pieces: the sort and more menus, the breadcrumb path, the
 * permission banner, loading, error and empty placeholders, the search field and the multi-select
 * bottom bar. Each takes its values as parameters and reports clicks through callbacks. Only
 * SortMenu keeps its own open flag, and only BreadcrumbBar keeps a scroll position. The banner
 * also reads a hidden flag from AppSettings and calls onGrant on every resume, so the caller can
 * re-check access after the user returns.
 */
package com.torsalio.academy.ui.files

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.torsalio.academy.ui.components.EmptyState

@Composable
fun FilesSnackbarHost(hostState: SnackbarHostState) = SnackbarHost(hostState)

/** The sort button: pick the key, or flip the direction. */
@Composable
fun SortMenu(sortMode: SortMode, sortAscending: Boolean, onSortModeChange: (SortMode, Boolean) -> Unit) {
    // Local open flag; each choice closes the menu again.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "排序") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Picking a key keeps the current direction; the check mark sits on the active key.
            SortMode.entries.forEach { mode ->
                DropdownMenuItem(
                    text = { Text(mode.label) },
                    onClick = { onSortModeChange(mode, sortAscending); open = false },
                    trailingIcon = { if (mode == sortMode) Icon(Icons.Default.Check, contentDescription = null) },
                )
            }
            HorizontalDivider()
            // Flips the direction and keeps the key; the label names the current direction and
            // what a tap changes it to.
            DropdownMenuItem(
                text = { Text(if (sortAscending) "升序（点按改为降序）" else "降序（点按改为升序）") },
                onClick = { onSortModeChange(sortMode, !sortAscending); open = false },
            )
        }
    }
}

/** The "more" menu: new file or folder, import, hidden files, view mode. */
@Composable
fun NewItemMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onNewFile: () -> Unit,
    onNewFolder: () -> Unit,
    onImport: () -> Unit,
    showHidden: Boolean,
    onToggleHidden: () -> Unit,
    viewMode: FileViewMode,
    onViewModeChange: (FileViewMode) -> Unit,
) {
    // Each item closes the menu before its action runs, so an action that opens a dialog doesn't
    // leave the menu showing.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(text = { Text("新建文件") }, onClick = { onDismiss(); onNewFile() })
        DropdownMenuItem(text = { Text("新建文件夹") }, onClick = { onDismiss(); onNewFolder() })
        DropdownMenuItem(text = { Text("导入文件") }, onClick = { onDismiss(); onImport() })
        DropdownMenuItem(
            text = { Text("显示隐藏文件") },
            onClick = { onDismiss(); onToggleHidden() },
            trailingIcon = { Checkbox(checked = showHidden, onCheckedChange = null) },
        )
        // Labelled with the mode it switches to, not the current one.
        DropdownMenuItem(
            text = { Text(if (viewMode == FileViewMode.LIST) "卡片视图" else "列表视图") },
            onClick = { onDismiss(); onViewModeChange(if (viewMode == FileViewMode.LIST) FileViewMode.CARD else FileViewMode.LIST) },
        )
    }
}

/** The path from [homeDir], one button per folder. */
@Composable
fun BreadcrumbBar(currentPath: String, homeDir: String, onNavigate: (String) -> Unit) {
    // Parts are what follows homeDir: home /storage/emulated/0 and path
    // /storage/emulated/0/Download/books give [Download, books].
    val parts = currentPath.removePrefix(homeDir).split('/').filter { it.isNotEmpty() }
    // maxValue is known only after layout, so the effect below is keyed on it as well as on the
    // path.
    val scroll = rememberScrollState()
    // The deepest folder stays in view.
    LaunchedEffect(currentPath, scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }
    Row(Modifier.horizontalScroll(scroll), verticalAlignment = Alignment.CenterVertically) {
        // The first button always leads back to homeDir and shows it in full.
        TextButton(onClick = { onNavigate(homeDir) }) { Text(homeDir) }
        parts.forEachIndexed { i, part ->
            Text("›")
            // Button i rebuilds the path from the first i+1 parts; trimEnd avoids a double slash
            // when homeDir is / or ends in one. In the example above, the books button leads to
            // /storage/emulated/0/Download/books.
            TextButton(onClick = { onNavigate(homeDir.trimEnd('/') + "/" + parts.take(i + 1).joinToString("/")) }) { Text(part) }
        }
    }
}

/** Asks for all-files access until it is granted or ignored for good. */
@Composable
fun NoAllFilesPermissionBanner(
    hasPermission: Boolean,
    isAndroid11Plus: Boolean,
    onGrant: () -> Unit,
    onIgnore: () -> Unit,
    onRequestPermission: () -> Unit,
) {
    // Coming back from the system settings page re-reads the access.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, the first one included, and before the visibility check, so access
        // is re-read even while the banner is hidden.
        onGrant()
        onPauseOrDispose { }
    }
    // Once access is granted or AppSettings marks the banner hidden, nothing is drawn; the resume
    // effect stays registered all the same.
    if (hasPermission || AppSettings.isFilesPermissionBannerHidden) return
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The message depends on isAndroid11Plus: all-files access versus plain storage
            // permission.
            Text(
                if (isAndroid11Plus) "未开启“所有文件访问”权限，只能浏览应用目录" else "未授予存储权限，只能浏览应用目录",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onIgnore) { Text("忽略") }
            TextButton(onClick = onRequestPermission) { Text("授权") }
        }
    }
}

@Composable
fun FilesLoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun FilesErrorState(error: String?, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        // A null error shows a generic message.
        Text(error ?: "出错了", color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry) { Text("重试") }
    }
}

@Composable
fun FilesEmptyState(hasQuery: Boolean) {
    // With a query, an empty list means nothing matched; without one, it is an empty folder and
    // the hint points to the menu.
    if (hasQuery) {
        EmptyState(Icons.Default.Search, "没有匹配的文件", "换个关键词试试")
    } else {
        EmptyState(Icons.Default.FolderOpen, "空文件夹", "可在右上角菜单新建或导入文件")
    }
}

/** The query field shown while search is open. */
@Composable
fun FilesSearchField(query: String, onQueryChange: (String) -> Unit, onClose: () -> Unit) {
    // Holds no state of its own; every keystroke goes straight to onQueryChange.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        placeholder = { Text("搜索当前文件夹") },
        singleLine = true,
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭搜索") } },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
}

/** The bottom bar of multi-select: the count and what to do with the selection. */
@Composable
fun MultiSelectBar(
    selectionCount: Int,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // With nothing selected, the four actions are disabled; cancel stays enabled.
    val any = selectionCount > 0
    BottomAppBar {
        // weight(1f) lets the count take the room the icons leave, pushing them to the end.
        Text("已选 $selectionCount 项", Modifier.weight(1f).padding(start = 16.dp))
        IconButton(onClick = onShare, enabled = any) { Icon(Icons.Default.Share, contentDescription = "分享") }
        IconButton(onClick = onCopy, enabled = any) { Icon(Icons.Default.ContentCopy, contentDescription = "复制到") }
        IconButton(onClick = onMove, enabled = any) { Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = "移动到") }
        IconButton(onClick = onDelete, enabled = any) { Icon(Icons.Default.Delete, contentDescription = "删除所选") }
        IconButton(onClick = onCancel) { Icon(Icons.Default.Close, contentDescription = "取消选择") }
    }
}
