/*
 * Exercises `FileRepository` on a temporary folder. The tests cover listing order, refusal to
 * overwrite on rename, move and import, refusal to copy a folder into itself, search rules with a
 * result cap, and zip layout. The helpers create files and folders under the temp root.
 */
package com.torsalio.academy.data

import android.app.Application
import android.net.Uri
import com.torsalio.academy.data.files.FileRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileRepositoryTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Lazy, so the Robolectric application exists before the repository is built.
     */
    private val repo by lazy { FileRepository(RuntimeEnvironment.getApplication()) }

    /**
     * By default a file's text is its own path, so its contents later show where it came from.
     */
    private fun file(path: String, text: String = path) =
        File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun dir(path: String) = File(tmp.root, path).apply { mkdirs() }

    @Test
    fun listingPutsFoldersFirstThenNamesIgnoringCase() = runBlocking {
        file("b.txt"); file("A.md"); dir("zeta"); dir("Beta")
        // Folders come first, then files, each sorted ignoring case: "Beta" before "zeta", and
        // "A.md" before "b.txt".
        assertEquals(listOf("Beta", "zeta", "A.md", "b.txt"), repo.listDirectory(tmp.root.path).map { it.name })
    }

    @Test
    fun renameMoveAndImportRefuseToOverwrite() = runBlocking {
        val a = file("a.txt"); file("b.txt"); val target = dir("t"); file("t/c.txt", "old")
        // Renaming onto an existing name fails, and so does a new name containing a path
        // separator.
        assertFalse(repo.rename(a.path, "b.txt"))
        assertFalse(repo.rename(a.path, "x/y"))
        assertTrue(repo.rename(a.path, "a2.txt"))
        val c = file("c.txt", "new")
        // `t/c.txt` already exists, so the whole move is refused. The next line shows `b.txt` was
        // not moved either.
        assertFalse(repo.move(target.path, listOf(File(tmp.root, "b.txt").path, c.path)))
        assertTrue(File(tmp.root, "b.txt").exists())
        // Two sources with the same name, `d.txt`, would collide in the target, so the move is
        // refused.
        assertFalse(repo.move(target.path, listOf(file("s1/d.txt").path, file("s2/d.txt").path)))
        assertTrue(repo.move(target.path, listOf(File(tmp.root, "b.txt").path)))
        assertTrue(File(target, "b.txt").exists())
        val imported = repo.importFromUris(target.path, listOf(Uri.fromFile(c), Uri.fromFile(File(tmp.root, "a2.txt"))))
        // Importing `c.txt` fails because `t/c.txt` exists, and `a2.txt` succeeds. The old content
        // stays, and the imported file holds its original text, "a.txt".
        assertEquals(listOf(false, true), imported)
        assertEquals("old", File(target, "c.txt").readText())
        assertEquals("a.txt", File(target, "a2.txt").readText())
        // Copying a folder into itself is refused.
        assertFalse(repo.copy(listOf(dir("loop").path), File(tmp.root, "loop").path))
    }

    @Test
    fun searchSkipsHiddenFoldersAndStopsAtTheCap() = runBlocking {
        repeat(250) { file("many/note$it.txt") }
        file(".git/note-hidden.txt"); file(".note-top.txt")
        // 250 matches exist, but the results stop at 200. The query "NOTE" matches lowercase
        // names, so matching ignores case.
        val results = repo.search(tmp.root.path, "NOTE")
        assertEquals(200, results.size)
        val hidden = repo.search(tmp.root.path, "note-")
        // A file inside the hidden `.git` folder is skipped, while a hidden file at the top level
        // is still found.
        assertEquals(listOf(".note-top.txt"), hidden.map { it.relativePath })
    }

    @Test
    fun zipForShareKeepsFolderStructure() = runBlocking {
        val d = dir("docs"); file("docs/sub/a.txt", "A"); val b = file("b.txt", "B")
        val zip = repo.zipForShare(listOf(d.path, b.path))!!
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }
        // Entries are relative to each selected item's parent. Folders get their own entries
        // ending in "/".
        assertEquals(setOf("docs/", "docs/sub/", "docs/sub/a.txt", "b.txt"), names)
    }
}
