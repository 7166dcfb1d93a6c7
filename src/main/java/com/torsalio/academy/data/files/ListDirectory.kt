/*
 * Returns one FileEntry per child of a directory, carrying its name, absolute path, directory
 * flag, length and modification time.
 */
package com.torsalio.academy.data.files

import java.io.File

/**
 * 列出 [path] 目录下条目，**文件夹优先**、同类按名称升序（不区分大小写）。
 * 不是目录或读取失败返回空列表。
 */
internal suspend fun listDirectoryEntries(path: String): List<FileEntry> {
    val dir = File(path)
    if (!dir.isDirectory) return emptyList()
    // Sorting on !isDirectory puts false, meaning folders, first.
    return dir.listFiles()
        ?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
        ?.map { FileEntry(it.name, it.absolutePath, it.isDirectory, it.length(), it.lastModified()) }
        ?: emptyList()
}
