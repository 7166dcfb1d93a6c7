/*
 * Backs the file manager. The FileRepository methods move each disk operation onto the IO
 * dispatcher and report the outcome as a Boolean, a list or null rather than throwing. Copy
 * refuses a target inside its own source, unzip refuses entries that land outside the target, and
 * new names go through isValidName first. Copy, delete, zip and unzip keep whatever they finished
 * before a failure.
 */
package com.torsalio.academy.data.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** 文件列表里的一项。 */
data class FileEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val size: Long,
    val lastModifiedMillis: Long,
)

/** 搜索命中；[relativePath] 相对搜索根目录。 */
data class FileSearchResult(
    val absolutePath: String,
    val name: String,
    val isDirectory: Boolean,
    val relativePath: String,
)

/** 非空白、不是 `.` / `..`、不含 `/` 和 NUL。 */
fun isValidName(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." && '/' !in name && '\u0000' !in name

/** 递归复制 [src] 到 [dest]，不覆盖；目标在源目录之内时拒绝。 */
internal fun copyRecursive(src: File, dest: File): Boolean {
    // Compares whole path components after normalising: copying /w/docs into /w/docs/sub/docs is
    // refused, while /w/docs2 is allowed. Without this check the copy would walk into its own
    // output.
    if (dest.absoluteFile.normalize().startsWith(src.absoluteFile.normalize())) return false
    // An existing target file makes copyRecursively throw, and that ends as false.
    return runCatching { src.copyRecursively(dest, overwrite = false) }.getOrDefault(false)
}

/** 文件管理的数据层；suspend 方法在 IO 线程执行。 */
class FileRepository(val context: Context) {
    private suspend fun <T> io(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

    /** 文件已不存在时返回 null。 */
    fun toFileEntry(file: File): FileEntry? =
        if (file.exists()) FileEntry(file.name, file.absolutePath, file.isDirectory, file.length(), file.lastModified()) else null

    /**
     * A name without a dot yields an empty extension and does not count; case is ignored, so
     * README.MD does count.
     */
    fun isMarkdown(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf("md", "markdown")

    fun isHtmlFile(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in setOf("html", "htm")

    /**
     * Null when the provider returns no cursor or no rows.
     */
    fun queryDisplayName(uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }

    suspend fun listDirectory(path: String): List<FileEntry> = io { listDirectoryEntries(path) }

    /** 去掉 `.`、`..`；不是目录时退到最近的上级目录。 */
    suspend fun normalizeNavigationPath(path: String): String = io {
        // Climbs through parents until one is a directory, so /data/x/notes.txt becomes /data/x;
        // if none is a directory, the app's files directory is returned.
        var dir: File? = File(path).absoluteFile.normalize()
        while (dir != null && !dir.isDirectory) dir = dir.parentFile
        (dir ?: context.filesDir).path
    }

    suspend fun readText(path: String): String = io { readTextOrEmpty(path) }

    /**
     * Replaces any existing content; returns false on any write error.
     */
    suspend fun writeText(path: String, text: String): Boolean = io { runCatching { File(path).writeText(text) }.isSuccess }

    suspend fun rename(path: String, newName: String): Boolean = io { renameEntry(path, newName) }

    suspend fun move(targetDir: String, paths: List<String>): Boolean = io { moveEntries(targetDir, paths) }

    /** 复制进 [targetDir]，不覆盖。 */
    suspend fun copy(paths: List<String>, targetDir: String): Boolean = io {
        // all stops at the first failed copy and leaves earlier copies in place; each source keeps
        // its own name inside targetDir.
        File(targetDir).isDirectory && paths.all { copyRecursive(File(it), File(targetDir, File(it).name)) }
    }

    suspend fun importFromUris(targetDir: String, uris: List<Uri>): List<Boolean> = io { importUrisInto(targetDir, uris) }

    suspend fun search(root: String, query: String): List<FileSearchResult> = io { searchEntries(this, root, query) }

    /**
     * createNewFile gives false when the name already exists, and isValidName keeps the new entry
     * directly inside dir.
     */
    suspend fun createFile(dir: String, name: String): Boolean =
        io { isValidName(name) && runCatching { File(dir, name).createNewFile() }.getOrDefault(false) }

    /**
     * Uses mkdir, not mkdirs, so dir must already exist.
     */
    suspend fun createFolder(dir: String, name: String): Boolean = io { isValidName(name) && File(dir, name).mkdir() }

    /**
     * map runs every delete before all checks the results, so one failure does not stop the rest;
     * a path that is already gone counts as deleted.
     */
    suspend fun delete(paths: List<String>): Boolean = io { paths.map { File(it).deleteRecursively() }.all { it } }

    /** 把 [paths]（目录连同内容）打包到 [target]。 */
    suspend fun zip(paths: List<String>, target: File): Boolean = io {
        runCatching {
            ZipOutputStream(target.outputStream()).use { out ->
                for (root in paths.map { File(it) }) {
                    // Skips the archive itself when it lies inside a folder being zipped.
                    root.walkTopDown().filter { it != target }.forEach { f ->
                        val name = f.relativeTo(root.parentFile ?: root).invariantSeparatorsPath
                        // Names are relative to each root's parent, so the root's own name leads:
                        // zipping /w/docs gives docs/a.txt, and a trailing slash marks a folder.
                        // Two roots with the same name produce a duplicate entry, which
                        // ZipOutputStream rejects, ending as false.
                        out.putNextEntry(ZipEntry(if (f.isDirectory) "$name/" else name))
                        if (f.isFile) f.inputStream().use { it.copyTo(out) }
                        out.closeEntry()
                    }
                }
            }
        }.isSuccess
    }

    /** 解压到 [targetDir]；条目落在其外时失败。 */
    suspend fun unzip(zip: String, targetDir: String): Boolean = io {
        // Canonical paths resolve .. and symlinks, so an entry such as ../x is caught by the
        // require below.
        val root = File(targetDir).canonicalFile
        runCatching {
            ZipInputStream(File(zip).inputStream()).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    val out = File(root, entry.name).canonicalFile
                    // A failed require aborts the whole extraction as false, and entries already
                    // written stay.
                    require(out.startsWith(root))
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        // ZipInputStream reads only the current entry, so copyTo stops at its end;
                        // existing files are overwritten.
                        out.outputStream().use { input.copyTo(it) }
                    }
                }
            }
        }.isSuccess
    }

    /** [mode] 为 rwxrwxrwx 九位，如 0b111101101 = 0755。 */
    suspend fun chmod(path: String, mode: Int): Boolean = io {
        // PosixFilePermission lists owner read, write and execute, then group, then others, so
        // index i tests bit 8 - i. For example, 0755 sets all owner bits plus read and execute for
        // group and others. Bits above the ninth are ignored.
        val perms = PosixFilePermission.values().filterIndexed { i, _ -> mode and (0b100000000 shr i) != 0 }.toSet()
        // Returns false when the file system does not support POSIX permissions or the call fails.
        runCatching { Files.setPosixFilePermissions(File(path).toPath(), perms) }.isSuccess
    }

    /** 打包到 cache/share/ 供分享，失败返回 null。 */
    suspend fun zipForShare(paths: List<String>): File? {
        // One path gives its own name, such as notes.zip, and three paths give share-3.zip; a
        // later share with the same name replaces the earlier archive.
        val base = if (paths.size == 1) File(paths[0]).name else "share-${paths.size}"
        val target = File(File(context.cacheDir, "share").apply { mkdirs() }, "$base.zip")
        // An empty list returns null without zipping, though the share folder is still created, on
        // the caller's dispatcher.
        return if (paths.isNotEmpty() && zip(paths, target)) target else null
    }
}
