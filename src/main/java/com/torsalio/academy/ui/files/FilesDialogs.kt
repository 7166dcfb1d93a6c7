/*
 * Shows the file browser's modal dialogs: a shared name prompt behind new file, new folder and zip
 * naming, a nine-checkbox permission editor, a delete confirmation, and a folder picker for copy
 * and move. Each dialog keeps only its own transient state and reports through callbacks. The
 * dialogs that end in an action call their dismiss callback themselves, but NameDialog and its two
 * plain wrappers leave closing to the caller. The picker works with FilesViewModel and
 * TargetPickerState: setting the state's mode opens it. When shown, it moves the selection onto
 * the clipboard and browses folders inside fixed roots. On confirm, it pastes into the folder on
 * screen.
 */
package com.torsalio.academy.ui.files

import android.os.Environment
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.launch

/** Asks for a name; confirming hands it over. */
@Composable
internal fun NameDialog(title: String, initial: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so initial is read only on first composition; a later change of initial
    // doesn't reset the typed text.
    var name by remember { mutableStateOf(initial) }
    // Confirm stays disabled for a blank name and passes the name trimmed, so "  a.txt " arrives
    // as "a.txt". It does not close the dialog, so onConfirm must hide it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Starts empty; onConfirm gets the trimmed name and has to close the dialog itself.
 */
@Composable
fun NewFileDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) = NameDialog("新建文件", "", onConfirm, onDismiss)

/**
 * Same prompt as NewFileDialog under a folder title, with the same duty to close on confirm.
 */
@Composable
fun NewFolderDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) = NameDialog("新建文件夹", "", onConfirm, onDismiss)

/** Names the zip the selection is packed into. */
@Composable
fun CompressDialog(
    selectedPaths: Collection<String>,
    clipboardPaths: Collection<String>,
    onCompress: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // One selected path gives its name without extension, e.g. /sdcard/notes.txt gives notes.zip;
    // none or several give archive.zip.
    val base = selectedPaths.singleOrNull()?.let { File(it).nameWithoutExtension } ?: "archive"
    // Confirming compresses and then dismisses; the title counts the selection, which can be zero.
    NameDialog("压缩 ${selectedPaths.size} 项", "$base.zip", { onCompress(it); onDismiss() }, onDismiss)
}

/** The rwx bits of owner, group and others, starting from the first selected entry's. */
@Composable
fun FilePermissionDialog(selectedPaths: Collection<String>, onApply: (Int) -> Unit, onDismiss: () -> Unit) {
    // Sums one bit per POSIX permission of the first entry. The PosixFilePermission ordinals run
    // from owner read to others execute, so ordinal 0 maps to 0b100000000 (octal 400) and ordinal
    // 8 maps to 1. An empty selection, or a call that throws, falls back to 0b110100100, shown as
    // 644. Remembered once, so a later selection change doesn't reset it.
    var mode by remember {
        mutableIntStateOf(
            selectedPaths.firstOrNull()?.let { path ->
                runCatching { Files.getPosixFilePermissions(File(path).toPath()).sumOf { 0b100000000 shr it.ordinal } }.getOrNull()
            } ?: 0b110100100
        )
    }
    // The title shows the mode again as three octal digits after each toggle.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改权限（${"%03o".format(mode)}）") },
        text = {
            Column {
                // Row i is owner, group, others and column j is r, w, x. The bit is 256 shr
                // (i*3+j), so group write (i=1, j=1) is 16, octal 020, and clicking xors it in or
                // out.
                listOf("所有者", "用户组", "其他").forEachIndexed { i, who ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(who, Modifier.weight(1f))
                        "rwx".forEachIndexed { j, c ->
                            val bit = 0b100000000 shr (i * 3 + j)
                            Row(
                                Modifier.toggleable(mode and bit != 0) { mode = mode xor bit },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onCheckedChange is null so the enclosing Row's toggleable takes
                                // the click; the checkbox only draws the state.
                                Checkbox(checked = mode and bit != 0, onCheckedChange = null)
                                Text(c.toString())
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onApply(mode); onDismiss() }) { Text("应用") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
fun DeleteConfirmDialog(selectedPaths: Collection<String>, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // One path shows its quoted file name; any other count, zero included, shows the number of
    // items.
    val what = selectedPaths.singleOrNull()?.let { "“${File(it).name}”" } ?: "${selectedPaths.size} 项"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("确认删除") },
        text = { Text("删除 $what？此操作无法撤销。") },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** [path] made canonical if it lies in one of [roots], else the first root. */
fun normalizeInRoots(path: String, roots: List<String>): String {
    // canonicalPath resolves .. and symbolic links before the comparison. roots must not be empty,
    // as roots.first() throws otherwise.
    val canonical = File(path).canonicalPath
    // The appended slash stops a sibling that shares a prefix, e.g. /data/user0 against the root
    // /data/user, from counting as inside.
    val inside = roots.map { File(it).canonicalPath }.any { canonical == it || canonical.startsWith("$it/") }
    return if (inside) canonical else File(roots.first()).canonicalPath
}

/** The copy/move target mode; setting it (the multi-select bar does) opens the picker. */
internal class TargetPickerState : MutableState<TargetMode> {
    /**
     * Set by either setter even when the mode is unchanged; only the picker's close clears it.
     */
    var open by mutableStateOf(false)
    private val mode = mutableStateOf(TargetMode.COPY)
    override var value: TargetMode
        get() = mode.value
        set(v) {
            mode.value = v
            open = true
        }
    override fun component1() = value
    /**
     * Goes through the value setter, so a destructured setter also opens the picker.
     */
    override fun component2(): (TargetMode) -> Unit = { value = it }
}

/**
 * Picks the folder to copy or move the selection into. The selection goes to the clipboard first,
 * so a cancelled pick can still be pasted from the list.
 */
@Composable
internal fun TargetPickerDialog(vm: FilesViewModel, state: TargetPickerState) {
    val context = LocalContext.current
    // The only trees the picker may browse: external storage, and the parent of the app's files
    // folder or / if it has none. Remembered once per showing.
    val roots = remember { listOf(Environment.getExternalStorageDirectory().path, context.filesDir.parent ?: "/") }
    // The browser's folder when the picker opened, read once; navigating the list afterwards
    // doesn't move the picker.
    val start = remember { vm.uiState.value.currentPath }
    val currentDir = remember { mutableStateOf(File(start)) }
    val scope = rememberCoroutineScope()
    var newFolder by remember { mutableStateOf(false) }
    val close = { state.open = false }
    // Navigation runs in a coroutine through normalizePickerPath with the roots. The trailing Unit
    // makes go return Unit instead of the Job, so it fits () -> Unit click handlers.
    val go = { path: String -> scope.launch { currentDir.value = File(normalizePickerPath(path, roots)) }; Unit }
    // Runs once each time the picker enters composition. It first clips the selection, as a move
    // when the mode is MOVE, which also clears the selection and leaves multi-select. Then it
    // shows the start folder.
    LaunchedEffect(Unit) {
        vm.clipSelection(state.value == TargetMode.MOVE)
        go(start)
    }
    // Recomputed on each change of currentDir. A null listing of an unreadable folder becomes
    // empty, and hidden entries are dropped. The rest is sorted by name ignoring case.
    val folders = remember(currentDir.value) {
        currentDir.value.listFiles()?.filter { it.isDirectory && !it.isHidden }?.sortedBy { it.name.lowercase() }.orEmpty()
    }
    // Confirming pastes the clipboard into the folder on screen and closes the picker.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (state.value == TargetMode.COPY) "复制到" else "移动到") },
        text = {
            Column {
                Text(currentDir.value.path)
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // parent ?: "/" keeps the up row working at the file system root.
                    item { PickerRow("..（上一级）") { go(currentDir.value.parent ?: "/") } }
                    items(folders) { folder -> PickerRow(folder.name) { go(folder.path) } }
                }
                TextButton(onClick = { newFolder = true }) { Text("新建文件夹") }
            }
        },
        confirmButton = { TextButton(onClick = { vm.pasteInto(currentDir.value.path); close() }) { Text("粘贴到此") } },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    )
    if (newFolder) {
        // The prompt hides at once while createFolderSelection runs in the scope with the
        // currentDir state.
        NewFolderDialog(
            onConfirm = { name -> scope.launch { createFolderSelection(name, currentDir) }; newFolder = false },
            onDismiss = { newFolder = false },
        )
    }
}

@Composable
private fun PickerRow(text: String, onClick: () -> Unit) {
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))
}
