/*
 * Calls FilesViewModel directly, with no screen, to check that refused or failing requests leave
 * the files unchanged and put a message in uiState. folder builds dir with a.txt and sub/a.txt so
 * that names clash, then waits until both entries have loaded. said clears the message, runs one
 * action and waits for a new message, so each assertion sees only the text that action left.
 */
package com.torsalio.academy.files

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.ui.files.FilesViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's refusals and failures: each leaves the files as they were and says why. */
@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh view model.
     */
    private val vm = FilesViewModel(app)
    private lateinit var dir: File

    @Before fun folder() {
        dir = File(app.filesDir, "v").apply { deleteRecursively(); mkdirs() }
        File(dir, "a.txt").writeText("a")
        File(dir, "sub").mkdir()
        File(dir, "sub/a.txt").writeText("other")
        vm.load(dir.path)
        await { vm.uiState.value.entries.size == 2 }
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper on each try so that posted
     * updates land. It fails after at least five seconds.
     */
    private fun await(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Runs [action] and returns the message it leaves. */
    private fun said(action: () -> Unit): String {
        // Clearing first is needed, because a message left by the previous action would satisfy
        // the wait at once.
        vm.clearMessage()
        action()
        await { vm.uiState.value.message != null }
        return vm.uiState.value.message!!
    }

    @Test fun invalidAndTakenNamesAreRefused() {
        assertEquals("名称无效：x/y", said { vm.createFile("x/y") })
        assertEquals("已存在同名项：sub", said { vm.createDirectory("sub") })
        vm.enterSelectMode(); vm.toggleSelection(File(dir, "a.txt").path)
        assertEquals("已存在同名项：sub", said { vm.renameSelected("sub") })
        // None of the refusals created, renamed or removed anything.
        assertEquals(setOf("a.txt", "sub"), dir.list()!!.toSet())
    }

    @Test fun renameNeedsExactlyOneSelected() {
        vm.enterSelectMode(); vm.toggleSelection(File(dir, "a.txt").path); vm.toggleSelection(File(dir, "sub").path)
        assertEquals("请只选择一项", said { vm.renameSelected("c.txt") })
        assertTrue(File(dir, "a.txt").exists())
    }

    @Test fun moveOntoATakenNameFailsAndKeepsTheSource() {
        vm.enterSelectMode(); vm.toggleSelection(File(dir, "a.txt").path)
        vm.clipSelection(move = true)
        // sub already holds an a.txt, so the move fails and both files keep their contents.
        assertEquals("移动失败", said { vm.pasteInto(File(dir, "sub").path) })
        assertEquals("a", File(dir, "a.txt").readText())
        assertEquals("other", File(dir, "sub/a.txt").readText())
        // After the failed move the clipboard is expected to be empty.
        assertEquals("剪贴板为空", said { vm.pasteToCurrentDir() })
    }

    @Test fun nothingSelectedOrNothingToRunFails() {
        assertEquals("未选择文件", said { vm.deleteSelected() })
        assertEquals("分享失败", said { vm.sharePaths(emptyList()) })
        // Only the prefix of this message is checked.
        assertTrue(said { vm.onExecute(File(dir, "missing").path) }.startsWith("执行失败"))
        assertEquals("解压失败", said { vm.onExtract(File(dir, "missing.zip").path) })
    }
}
