/*
 * Reads a whole file as UTF-8 text, and turns a missing path, a directory or any read error into
 * an empty string.
 */
package com.torsalio.academy.data.files

import android.util.Log
import java.io.File

/**
 * 以 UTF-8 读取文件文本。非文件 / 读取失败返回空串（失败记 debug 日志）。
 */
internal suspend fun readTextOrEmpty(path: String): String {
    val file = File(path)
    if (!file.isFile) return ""
    return runCatching { file.readText(Charsets.UTF_8) }
        .onFailure { Log.d("FileRepository", "readText 读取文件失败: $path", it) }
        .getOrDefault("")
}
