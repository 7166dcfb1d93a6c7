package com.torsalio.academy.ui.files

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.data.files.FileRepository
import java.io.File
import kotlinx.coroutines.launch

/** The editor's text, the last saved text and where the HTML preview was left. */
internal data class EditorUiState(
    val fieldValue: TextFieldValue = TextFieldValue(""),
    val savedText: String = "",
    val htmlContentLoaded: Boolean = false,
    val htmlScrollFraction: Float = 0f,
)

/**
 * Edits a text file and previews it. [onClose] leaves it; [onSavedClose] leaves it once it was
 * saved, so the list is refreshed; [onOpenFile] opens the renamed file; [onDeleted] follows a delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileEditorScreen(
    file: FileEntry,
    repository: FileRepository,
    onClose: () -> Unit,
    onSavedClose: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    onDeleted: () -> Unit,
) {
    var state by remember(file.path) { mutableStateOf(EditorUiState()) }
    var preview by remember(file.path) { mutableStateOf(false) }
    var saved by remember(file.path) { mutableStateOf(false) }
    var plan by remember(file.path) { mutableStateOf<RestoreEditPlan>(RestoreEditPlan.Clear) }
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val editScroll = rememberScrollState()
    val previewScroll = rememberScrollState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val close = { if (saved) onSavedClose() else onClose() }

    LaunchedEffect(file.path) {
        val text = repository.readText(file.path)
        state = state.copy(fieldValue = TextFieldValue(text), savedText = text, htmlContentLoaded = true)
    }
    // Back from the preview, the editor gets its scroll and cursor again.
    LaunchedEffect(preview, plan) {
        val restore = plan as? RestoreEditPlan.Restore ?: return@LaunchedEffect
        if (preview) return@LaunchedEffect
        editScroll.scrollTo(restore.targetScroll)
        state = state.copy(fieldValue = state.fieldValue.copy(selection = TextRange(restore.targetCursor)))
        plan = RestoreEditPlan.Clear
    }
    BackHandler(onBack = close)

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(if (state.fieldValue.text != state.savedText) "${file.name} *" else file.name) },
                navigationIcon = { IconButton(onClick = close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
                actions = {
                    IconButton(onClick = {
                        if (!preview) plan = RestoreEditPlan.Restore(editScroll.value, state.fieldValue.selection.start)
                        preview = !preview
                    }) {
                        Icon(if (preview) Icons.Default.Edit else Icons.Default.Visibility, contentDescription = if (preview) "编辑" else "预览")
                    }
                    IconButton(onClick = {
                        val text = state.fieldValue.text
                        scope.launch {
                            val ok = repository.writeText(file.path, text)
                            if (ok) { state = state.copy(savedText = text); saved = true }
                            snackbar.showSnackbar(if (ok) "已保存" else "保存失败")
                        }
                    }) { Icon(Icons.Default.Save, contentDescription = "保存") }
                    Box {
                        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(text = { Text("重命名") }, onClick = { menuOpen = false; renaming = true })
                            DropdownMenuItem(text = { Text("删除") }, onClick = { menuOpen = false; deleting = true })
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (preview) {
                FileEditorPreviewPane(state, file, repository, previewScroll) { state = state.copy(htmlScrollFraction = it) }
            } else {
                BasicTextField(
                    value = state.fieldValue,
                    onValueChange = { state = state.copy(fieldValue = it) },
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurface),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier.fillMaxSize().verticalScroll(editScroll).padding(12.dp),
                )
            }
        }
    }
    if (renaming) {
        NameDialog("重命名", file.name, { name ->
            renaming = false
            scope.launch {
                val renamed = if (repository.rename(file.path, name)) repository.toFileEntry(File(File(file.path).parentFile, name)) else null
                if (renamed != null) onOpenFile(renamed) else snackbar.showSnackbar("重命名失败：$name")
            }
        }, { renaming = false })
    }
    if (deleting) {
        DeleteConfirmDialog(listOf(file.path), {
            scope.launch { if (repository.delete(listOf(file.path))) onDeleted() else snackbar.showSnackbar("删除失败") }
        }) { deleting = false }
    }
}

/** Shows HTML in a WebView and reports how far down it is scrolled, as a 0..1 fraction. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun HtmlWebView(
    file: File,
    modifier: Modifier,
    htmlContent: String?,
    scrollFraction: Float,
    onScrollFractionChange: (Float) -> Unit,
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // Back to where the preview was left.
                        view.post { view.scrollTo(0, (scrollFraction * scrollRange(view)).toInt()) }
                    }
                }
                setOnScrollChangeListener { _, _, y, _, _ ->
                    val range = scrollRange(this)
                    if (range > 0) onScrollFractionChange(y.toFloat() / range)
                }
            }
        },
        update = { view ->
            // Relative links and images resolve against the file's folder.
            if (htmlContent != null && view.tag != htmlContent) {
                view.tag = htmlContent
                val base = Uri.fromFile(file.parentFile ?: file).toString() + "/"
                view.loadDataWithBaseURL(base, htmlContent, "text/html", "utf-8", null)
            }
        },
        modifier = modifier,
    )
}

private fun scrollRange(view: WebView): Int = (view.contentHeight * view.resources.displayMetrics.density).toInt() - view.height
