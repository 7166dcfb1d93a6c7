/*
 * Searches a directory tree depth-first for names containing a substring. For each hit it records
 * the absolute path and a slash-joined path relative to the root. One shared result list is filled
 * across all recursive calls.
 */
package com.torsalio.academy.data.files

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** 最多返回条目数。 */
private const val SEARCH_RESULT_CAP = 200

/**
 * 递归搜索：在 [root] 子树里找名称包含 [query]（不区分大小写）的条目（文件+文件夹）。
 * 跳过以 `.` 开头的隐藏目录；命中上限 [SEARCH_RESULT_CAP]
 * 即停。[scope] 为调用方作用域，取消时配合 ensureActive 中断。
 */
internal suspend fun searchEntries(
    scope: CoroutineScope,
    root: String,
    query: String,
): List<FileSearchResult> {
    val base = File(root)
    if (!base.isDirectory) return emptyList()
    val results = ArrayList<FileSearchResult>()
    walkDirectory(scope, results, query, dir = base, relativeParent = "")
    return results
}

/** 深度优先递归遍历 [dir]。 */
private fun walkDirectory(
    scope: CoroutineScope,
    results: MutableList<FileSearchResult>,
    query: String,
    dir: File,
    relativeParent: String,
) {
    val children = dir.listFiles() ?: return
    for (child in children) {
        scope.ensureActive()
        // This check runs once per child, so once the list reaches the cap the nested calls stop
        // and each parent loop returns on its next pass. The list never grows past 200.
        if (results.size >= SEARCH_RESULT_CAP) return
        // For a child b under a, rel becomes "a/b", and at the root it is just "b".
        val rel = if (relativeParent.isEmpty()) child.name else "$relativeParent/${child.name}"
        // 隐藏目录整棵跳过
        if (child.isDirectory && child.name.startsWith('.')) continue
        if (child.name.contains(query, ignoreCase = true)) {
            results.add(FileSearchResult(child.absolutePath, child.name, child.isDirectory, rel))
        }
        if (child.isDirectory) walkDirectory(scope, results, query, child, rel)
    }
}
