/*
 * Moves a batch of files or folders into one directory, checking every entry before touching any,
 * so a batch that fails the check moves nothing.
 */
package com.torsalio.academy.data.files

import java.io.File

/**
 * 批量移动：把各条目**移动**进 [targetDir]，**不覆盖**——
 * 任一条目源不存在、目标已存在、同批重名或目标目录无效即返回 false（一次性预检，
 * 中途失败时已移动的不回滚）。先尝试 `renameTo`；失败时回退为 复制→删除源。
 */
internal suspend fun FileRepository.moveEntries(targetDir: String, paths: List<String>): Boolean {
    val target = File(targetDir)
    if (!target.isDirectory) return false
    val names = HashSet<String>()
    for (p in paths) {
        val src = File(p)
        val name = src.name
        // A repeated name in the batch, such as a/x and b/x, fails here because the set already
        // holds x.
        if (!src.exists() || !names.add(name) || File(target, name).exists()) return false
    }
    for (p in paths) {
        val src = File(p)
        val dest = File(target, src.name)
        if (!src.renameTo(dest)) {
            // renameTo 失败：复制后删除源
            if (!copyRecursive(src, dest)) return false
            if (!src.deleteRecursively()) return false
        }
    }
    return true
}
