/*
 * Renames a file or folder inside its own parent directory, so the entry keeps its location.
 */
package com.torsalio.academy.data.files

import android.util.Log
import java.io.File

/**
 * 重命名条目（新名先经 [isValidName] 校验）。目标同名已存在 / 源不存在 / 无父目录 / 名非法返回 false。
 * 底层 [File.renameTo]。
 */
internal suspend fun renameEntry(path: String, newName: String): Boolean {
    if (!isValidName(newName)) return false
    val file = File(path)
    // A bare relative name such as "a.txt" has no parent and fails here.
    val parent = file.parentFile ?: return false
    if (!file.exists()) return false
    val target = File(parent, newName)
    if (target.exists()) return false
    return runCatching { file.renameTo(target) }
        .onFailure { Log.w("FileRepository", "rename 重命名失败: $path → $newName", it) }
        .getOrDefault(false)
}
