package com.torsalio.academy.data.files

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * 从外部 URI 把文件复制进 [targetDir]。
 * 同名文件跳过（不覆盖）。
 *
 * @return 与 [uris] 等长的成功标志。
 */
internal suspend fun FileRepository.importUrisInto(
    targetDir: String,
    uris: List<Uri>,
): List<Boolean> {
    val dir = File(targetDir)
    // If the target is not a directory, every URI fails, so the result stays the same length as
    // uris.
    if (!dir.isDirectory) return uris.map { false }
    return uris.map { uri ->
        runCatching {
            // Uses the queried display name first, then the URI's last path segment; the entry
            // fails if both are null.
            val name = queryDisplayName(uri) ?: uri.lastPathSegment ?: return@runCatching false
            if (!isValidName(name)) return@runCatching false
            val dest = File(dir, name)
            if (dest.exists()) return@runCatching false // 同名跳过，不覆盖
            val input = context.contentResolver.openInputStream(uri) ?: return@runCatching false
            // A copy that fails part-way is removed, so a retry is not skipped as a same-name file.
            try {
                input.use { ins -> FileOutputStream(dest).use { outs -> ins.copyTo(outs) } }
            } catch (e: Exception) {
                dest.delete()
                throw e
            }
            true
        }.onFailure { e ->
            Log.w("FileRepository", "importFromUris 导入失败: $uri -> $targetDir", e)
        }.getOrDefault(false)
    }
}
