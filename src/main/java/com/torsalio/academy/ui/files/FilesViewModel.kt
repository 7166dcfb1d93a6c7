/*
 * Holds the file browser's state as one immutable FilesUiState in a StateFlow and turns UI calls
 * into background file work. Navigation, search and file operations launch in viewModelScope, do
 * disk work on the IO dispatcher through FileRepository, and write results back as copies via
 * update. Changing operations share one path through operate, which reports a message, leaves
 * multi-select and reloads the last requested folder. Copy and move take two steps: clipSelection
 * moves the selection onto the clipboard, and pasteInto later consumes it. Favourites and recents
 * persist as newline-joined path lists in preferences.
 */
package com.torsalio.academy.ui.files

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.data.files.FileRepository
import com.torsalio.academy.data.files.isValidName
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sort key of the list; folders always come first. */
enum class SortMode(val label: String) { NAME("名称"), SIZE("大小"), TIME("修改时间"), TYPE("类型") }

/** How the list draws its entries. */
enum class FileViewMode { LIST, CARD }

/**
 * Each change produces a copy, so values derived in the body are worked out per instance.
 */
data class FilesUiState(
    val currentPath: String = "/",
    val entries: List<FileEntry> = emptyList(),
    val searchResults: List<FileEntry> = emptyList(),
    val shortcuts: List<FileEntry> = emptyList(),
    val recents: List<FileEntry> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val sortMode: SortMode = SortMode.NAME,
    val sortAscending: Boolean = true,
    val showHiddenFiles: Boolean = false,
    val viewMode: FileViewMode = FileViewMode.LIST,
    val searchQuery: String = "",
    val isMultiSelect: Boolean = false,
    val selection: Set<String> = emptySet(),
    val clipboardPaths: List<String> = emptyList(),
    val clipboardMove: Boolean = false,
) {
    /** The selection under the name the dialogs use. */
    val selectedPaths: Set<String> get() = selection

    /** The folder (or the search results while a query is set), hidden entries filtered, sorted, folders first. */
    val filteredFiles: List<FileEntry> by lazy {
        // filteredFiles is lazy per instance, so it is sorted on first read and again only for a
        // new copy. compareBy on !isDirectory puts false, the folders, first, and only the key is
        // reversed for descending, so folders stay first either way. TYPE sorts on the lowercased
        // text after the last dot, or empty when there is none, so README comes before a.txt
        // ascending.
        val key: Comparator<FileEntry> = when (sortMode) {
            SortMode.NAME -> compareBy { it.name.lowercase() }
            SortMode.SIZE -> compareBy { it.size }
            SortMode.TIME -> compareBy { it.lastModifiedMillis }
            SortMode.TYPE -> compareBy { it.name.substringAfterLast('.', "").lowercase() }
        }
        (if (searchQuery.isBlank()) entries else searchResults)
            .filter { showHiddenFiles || !it.name.startsWith('.') }
            .sortedWith(compareBy<FileEntry> { !it.isDirectory }.then(if (sortAscending) key else key.reversed()))
    }
}

/** Favourite folders and files, and the recently opened files, in the "files" preferences. */
class FavoritesRepository(context: Context) {
    /**
     * Both lists live in one private preferences file under the keys favorites and recents, each
     * stored as a single string.
     */
    private val prefs = context.getSharedPreferences("files", Context.MODE_PRIVATE)

    /**
     * Empty segments are dropped, so an absent key reads as an empty list.
     */
    private fun read(key: String) = prefs.getString(key, "")!!.split('\n').filter { it.isNotEmpty() }

    private fun write(key: String, paths: List<String>) = prefs.edit().putString(key, paths.joinToString("\n")).apply()

    fun current(): List<String> = read("favorites")

    /**
     * Removes the path if present, else appends it at the end.
     */
    fun toggle(path: String) = current().let { write("favorites", if (path in it) it - path else it + path) }

    /**
     * addRecent moves a reopened path to the front: [b, a] plus a gives [a, b], and an eleventh
     * path pushes out the oldest.
     */
    fun recents(): List<String> = read("recents")

    /** The newest first, at most 10. */
    fun addRecent(path: String) = write("recents", (listOf(path) + (recents() - path)).take(10))
}

/** The file browser, shared at activity scope by MainScreen and FilesScreen. */
class FilesViewModel(application: Application) : AndroidViewModel(application) {
    val repository = FileRepository(application)
    val favoritesRepository = FavoritesRepository(application)
    /**
     * Property initialisers run in order, so startDir runs here during construction. wantedPath
     * must stay below this line because it reads the state.
     */
    private val _uiState = MutableStateFlow(FilesUiState(currentPath = startDir(application)))
    val uiState: StateFlow<FilesUiState> = _uiState
    private var searchJob: Job? = null
    private var loadJob: Job? = null

    /** The folder asked for last; a newer request cancels an older load still running. */
    private var wantedPath = _uiState.value.currentPath

    private fun startDir(app: Application): String {
        // Settings are initialised before the flag is read. With the flag on, browsing starts at
        // external storage; otherwise it starts in the app's own files folder.
        AppSettings.init(app)
        return if (AppSettings.isFilesPermissionEnabled) Environment.getExternalStorageDirectory().path else app.filesDir.path
    }

    /**
     * A fresh read each time; a coroutine reading it after a suspension sees the state as it is
     * then.
     */
    private val current get() = _uiState.value

    private fun say(message: String) = _uiState.update { it.copy(message = message) }

    fun clearMessage() = _uiState.update { it.copy(message = null) }

    /**
     * Cancels any running search and load and records the path at once, so a reload targets the
     * newest request even before it finishes. The load normalises the path and judges readability
     * by whether list() returns null. For an unreadable folder, it still stores what
     * refreshEntries returned, together with an error.
     */
    fun navigateTo(path: String) {
        searchJob?.cancel()
        loadJob?.cancel()
        wantedPath = path
        // Clearing the query here means filteredFiles shows the folder, not old search results.
        _uiState.update { it.copy(isLoading = true, searchQuery = "", searchResults = emptyList()) }
        loadJob = viewModelScope.launch {
            val dir = normalizedBrowsePath(path)
            val readable = withContext(Dispatchers.IO) { File(dir).list() != null }
            val (entries, shortcuts) = withContext(Dispatchers.IO) { refreshEntries(dir) }
            val recents = withContext(Dispatchers.IO) { resolveShortcutEntries(favoritesRepository.recents()) }
            _uiState.update {
                it.copy(currentPath = dir, entries = entries, shortcuts = shortcuts, recents = recents, isLoading = false,
                    error = if (readable) null else "无法读取 $dir")
            }
        }
    }

    fun load(path: String) = navigateTo(path)

    /**
     * Reloads wantedPath, not currentPath, so a navigation still loading is the one reloaded.
     */
    fun loadCurrentDir() = navigateTo(wantedPath)

    fun refresh() = loadCurrentDir()

    fun setSortMode(mode: SortMode, ascending: Boolean) = _uiState.update { it.copy(sortMode = mode, sortAscending = ascending) }

    fun toggleShowHidden() = _uiState.update { it.copy(showHiddenFiles = !it.showHiddenFiles) }

    fun setViewMode(mode: FileViewMode) = _uiState.update { it.copy(viewMode = mode) }

    /** Searches the current folder's tree; a blank query shows the folder again. */
    fun setSearchQuery(query: String) {
        searchJob?.cancel()
        // Results are cleared before the new search starts, so old matches never show under a new
        // query.
        _uiState.update { it.copy(searchQuery = query, searchResults = emptyList()) }
        if (query.isBlank()) return
        searchJob = viewModelScope.launch {
            val found = withContext(Dispatchers.IO) {
                // Searches under the folder that is current when this block runs; hits that
                // toFileEntry can't turn into an entry are dropped.
                repository.search(current.currentPath, query).mapNotNull { repository.toFileEntry(File(it.absolutePath)) }
            }
            _uiState.update { it.copy(searchResults = found) }
        }
    }

    fun recordRecent(path: String) {
        favoritesRepository.addRecent(path)
        // The list is re-read from storage after writing, so state matches what was persisted.
        _uiState.update { it.copy(recents = resolveShortcutEntries(favoritesRepository.recents())) }
    }

    fun toggleFavorite(path: String) {
        favoritesRepository.toggle(path)
        // shortcuts are rebuilt from the stored favourites after every toggle.
        _uiState.update { it.copy(shortcuts = resolveShortcutEntries(favoritesRepository.current())) }
    }

    fun enterMultiSelect() = _uiState.update { it.copy(isMultiSelect = true) }

    fun enterSelectMode() = enterMultiSelect()

    fun exitMultiSelect() = _uiState.update { it.copy(isMultiSelect = false, selection = emptySet()) }

    fun toggleSelection(path: String) =
        _uiState.update { it.copy(selection = if (path in it.selection) it.selection - path else it.selection + path) }

    /** Runs a file operation, reports [done] or [failed], leaves select mode and reloads the folder. */
    private fun operate(done: String, failed: String, op: suspend () -> Boolean) {
        // An exception from op counts as failure, the same as false. The message is posted,
        // multi-select is left and wantedPath is reloaded, in that order.
        viewModelScope.launch {
            val ok = runCatching { op() }.getOrDefault(false)
            say(if (ok) done else failed)
            exitMultiSelect()
            loadCurrentDir()
        }
    }

    /** Why [name] can't be made in [dir], or null when it can. */
    private fun nameProblem(dir: String, name: String): String? = when {
        // Validity is checked before existence, so a name failing both reports as invalid.
        !isValidName(name) -> "名称无效：$name"
        File(dir, name).exists() -> "已存在同名项：$name"
        else -> null
    }

    fun createFile(name: String) {
        val dir = current.currentPath
        // return say(it) reports and ends the call, so nothing is created for a bad name.
        nameProblem(dir, name)?.let { return say(it) }
        operate("已创建 $name", "创建失败：$name") { repository.createFile(dir, name) }
    }

    fun createDirectory(name: String) {
        val dir = current.currentPath
        nameProblem(dir, name)?.let { return say(it) }
        operate("已创建文件夹 $name", "创建失败：$name") { repository.createFolder(dir, name) }
    }

    fun renameSelected(newName: String) {
        // Needs exactly one selected path; zero or several only report.
        val path = current.selection.singleOrNull() ?: return say("请只选择一项")
        // The new name is checked in the entry's own folder, or / if it has none; a clash also
        // leaves multi-select before the message.
        nameProblem(File(path).parent ?: "/", newName)?.let { exitMultiSelect(); return say(it) }
        operate("已重命名为 $newName", "重命名失败") { repository.rename(path, newName) }
    }

    fun batchDelete(paths: List<String>) {
        if (paths.isEmpty()) return say("未选择文件")
        operate("已删除 ${paths.size} 项", "删除失败") { repository.delete(paths) }
    }

    fun deleteSelected() = batchDelete(current.selection.toList())

    fun chmodSelected(mode: Int) {
        val paths = current.selection.toList()
        // all stops at the first path that fails, and paths before it keep the new mode. An empty
        // selection counts as failure. The message shows the mode in octal: 420 gives 644.
        operate("权限已改为 ${"%03o".format(mode)}", "修改权限失败") { paths.isNotEmpty() && paths.all { repository.chmod(it, mode) } }
    }

    fun compressSelected(name: String) {
        // The suffix check is case-sensitive: photos gives photos.zip, but a.ZIP gives a.ZIP.zip.
        val zipName = if (name.endsWith(".zip")) name else "$name.zip"
        val dir = current.currentPath
        // The zip is written into the current folder, so the name is checked there.
        nameProblem(dir, zipName)?.let { exitMultiSelect(); return say(it) }
        val paths = current.selection.toList()
        operate("已压缩为 $zipName", "压缩失败") { repository.zip(paths, File(dir, zipName)) }
    }

    /** Extracts the zip into the folder that holds it. */
    fun onExtract(path: String) = operate("已解压 ${File(path).name}", "解压失败") {
        // Falls back to the current folder for a path with no parent.
        repository.unzip(path, File(path).parent ?: current.currentPath)
    }

    /** Runs the file in its folder and shows its output as the message. */
    fun onExecute(path: String) {
        viewModelScope.launch {
            val output = withContext(Dispatchers.IO) {
                runCatching {
                    // The file itself is the command, with its own folder as working directory.
                    // Stderr is merged into stdout so one read gets both.
                    val process = ProcessBuilder(path).directory(File(path).parentFile).redirectErrorStream(true).start()
                    // Reads until the output stream ends; waitFor then supplies the exit code
                    // appended below.
                    val text = process.inputStream.bufferedReader().readText()
                    "${text.trim().ifEmpty { "（无输出）" }}\n退出码 ${process.waitFor()}"
                }.getOrElse { "执行失败：${it.message}" }
            }
            // Long output is cut to its first 2000 characters.
            say(output.take(2000))
        }
    }

    /**
     * A content Uri with the APK MIME type; the read grant is added by startIntent.
     */
    fun onInstall(path: String) =
        startIntent { Intent(Intent.ACTION_VIEW).setDataAndType(uriFor(File(path)), "application/vnd.android.package-archive") }

    /** A single file goes as it is, anything else zipped (sharedFiles). */
    fun sharePaths(paths: List<String>) {
        viewModelScope.launch {
            // Only the first file sharedFiles returns is sent; if it returns none, failure is
            // reported and nothing is sent.
            val file = sharedFiles(paths).firstOrNull() ?: return@launch say("分享失败")
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            startIntent {
                val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uriFor(file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Intent.createChooser(send, "分享")
            }
            // Leaves multi-select even when the chooser couldn't start.
            exitMultiSelect()
        }
    }

    /**
     * The authority is the package name plus .fileprovider and has to match a FileProvider
     * declared in the manifest. getUriForFile throws for a file outside that provider's configured
     * paths.
     */
    private fun uriFor(file: File): Uri =
        FileProvider.getUriForFile(getApplication(), "${getApplication<Application>().packageName}.fileprovider", file)

    /** Starts the intent [build] makes; a file the provider can't share is reported instead. */
    private fun startIntent(build: () -> Intent) {
        // build runs inside runCatching, so a throw from uriFor or from startActivity becomes a
        // message. FLAG_ACTIVITY_NEW_TASK is required because the application context, not an
        // activity, starts it.
        runCatching {
            getApplication<Application>().startActivity(
                build().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.onFailure { say("无法打开：${it.message}") }
    }

    /** Puts the selection on the clipboard, to copy (or move) on the next paste. */
    fun clipSelection(move: Boolean) =
        _uiState.update { it.copy(clipboardPaths = it.selection.toList(), clipboardMove = move, isMultiSelect = false, selection = emptySet()) }

    /**
     * clipboardMove is left as is; the next clipSelection sets it again.
     */
    fun clearClipboard() = _uiState.update { it.copy(clipboardPaths = emptyList()) }

    fun pasteInto(dir: String) {
        // Paths and mode are read, and the clipboard emptied, before the operation starts, so a
        // second paste finds it empty.
        val paths = current.clipboardPaths
        if (paths.isEmpty()) return say("剪贴板为空")
        val move = current.clipboardMove
        clearClipboard()
        // Note the argument order: move takes the folder first, copy takes it last.
        operate(if (move) "已移动 ${paths.size} 项" else "已复制 ${paths.size} 项", if (move) "移动失败" else "复制失败") {
            if (move) repository.move(dir, paths) else repository.copy(paths, dir)
        }
    }

    fun pasteToCurrentDir() = pasteInto(current.currentPath)

    /** Copies the picked documents into the current folder; [onDone] gets the counts. */
    fun importPickedFiles(uris: List<Uri>, resolver: ContentResolver, onDone: (imported: Int, errors: Int) -> Unit) {
        viewModelScope.launch {
            // One Boolean per uri. The folder is reloaded before onDone gets the counts, e.g.
            // [true, false, true] gives 2 imported and 1 error.
            val results = repository.importFromUris(current.currentPath, uris)
            loadCurrentDir()
            onDone(results.count { it }, results.count { !it })
        }
    }
}
