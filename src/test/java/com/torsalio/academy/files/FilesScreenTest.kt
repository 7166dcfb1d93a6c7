/*
 * Drives the Files tab end to end through MainActivity under Robolectric. open builds a small
 * folder (sub, a.txt, b.md) in app storage, clears the files preferences, resets the process-wide
 * view-model factory and stores Files as the home tab. It then launches the activity and points
 * the screen's FilesViewModel at that folder. Each test works only through visible text and
 * content descriptions. It then checks the disk, the view model's uiState, or the intents
 * Robolectric recorded. Every wait goes through waitFor, which idles the main looper before each
 * check; without that, work the view model posts may not have run when an assertion is made.
 */
package com.torsalio.academy.files

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.TextRange
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.MainActivity
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.settings.HomeTab
import com.torsalio.academy.ui.files.FileViewMode
import com.torsalio.academy.ui.files.FilesViewModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job of the Files tab, run from MainActivity on a folder made here (a tall screen shows all of it; at 411dp wide Robolectric never settles a dialog's focused text field). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1400dp")
class FilesScreenTest {
    /**
     * An empty rule that attaches to whatever activity the scenario launches, so it has no content
     * until open has run.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: Activity
    private lateinit var vm: FilesViewModel
    private lateinit var dir: File

    @Before fun open() {
        // Deleted and recreated so files left by another test, such as c.zip or run.sh, don't show
        // up in the listing.
        dir = File(app.filesDir, "t").apply { deleteRecursively(); mkdirs() }
        File(dir, "sub").mkdir()
        File(dir, "a.txt").writeText("hello")
        File(dir, "b.md").writeText("# 标题")
        // Clears stored flags such as permission_banner_hidden, so the banner shows again in each
        // test.
        app.getSharedPreferences("files", 0).edit().clear().commit()
        // The view-model factory is process-wide and keeps the first test's app: drop it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Must be stored before launch so the activity opens on the Files tab; waiting for its
        // title below confirms it.
        runBlocking { app.settingsRepository.setDefaultHome(HomeTab.FILES) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Taken from the activity's own ViewModelProvider, so the test holds the same instance the
        // screen uses.
        scenario.onActivity { activity = it; vm = ViewModelProvider(it)[FilesViewModel::class.java] }
        waitText("文件管理")
        // load runs on the idle UI thread; waiting for a.txt confirms that dir is the folder being
        // shown.
        rule.runOnIdle { vm.load(dir.path) }
        waitText("a.txt")
    }

    @After fun close() = scenario.close()

    /** Drains the main looper on each try: compose's idling doesn't always run what the view model posts. */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun waitText(text: String, substring: Boolean = false) =
        waitFor { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node shows the text, used after leaving a screen or removing an item.
     */
    private fun gone(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Waits for the description first, because icons may appear only after a recomposition.
     */
    private fun tap(description: String) {
        waitFor { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    /**
     * Opens the per-item actions menu, whose button is described as 操作： followed by the name, then
     * picks an action from it.
     */
    private fun menu(name: String, action: String) { tap("操作：$name"); click(action) }

    private fun more(action: String) { tap("更多"); click(action) }

    /**
     * Matches only nodes inside a dialog, so buttons such as 确定 or 删除 are not confused with nodes
     * of the same text behind the dialog.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Top edge of a text node in root coordinates, used to compare row order in the list.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun select(vararg names: String) = names.forEach { menu(it, "选择") }

    /**
     * Opens a naming dialog, replaces the text of its field and confirms. This assumes the
     * dialog's field is the only editable node on screen.
     */
    private fun named(name: String, open: () -> Unit) {
        open(); rule.onNode(hasSetTextAction()).performTextReplacement(name); inDialog("确定").performClick()
    }

    @Test fun browseSortHiddenViewModeAndFavourites() {
        // The default order puts folders first, then files by name ascending.
        assertTrue(top("sub") < top("a.txt") && top("a.txt") < top("b.md"))
        tap("排序"); click("升序（点按改为降序）")
        waitFor { top("b.md") < top("a.txt") }
        File(dir, ".hidden").writeText("")
        // .hidden is written behind the view model's back, so refresh is needed before the listing
        // could show it.
        vm.refresh()
        rule.onNodeWithText(".hidden").assertDoesNotExist()
        more("显示隐藏文件")
        waitText(".hidden")
        more("卡片视图")
        waitFor { vm.uiState.value.viewMode == FileViewMode.CARD }
        menu("sub", "收藏")
        waitText("收藏")
        // Once favourited, sub may be shown more than once, so the first match is clicked.
        rule.onAllNodesWithText("sub")[0].performClick()
        waitFor { vm.uiState.value.currentPath == File(dir, "sub").path }
        waitText("空文件夹")
    }

    @Test fun newFileAndFolderRefuseATakenName() {
        named("n.txt") { more("新建文件") }
        waitFor { File(dir, "n.txt").isFile }
        named("m") { more("新建文件夹") }
        waitFor { File(dir, "m").isDirectory }
        // Reusing an existing folder's name is expected to be refused with a message naming it.
        named("sub") { more("新建文件夹") }
        waitText("已存在同名项：sub")
    }

    @Test fun renameCompressShareAndInstall() {
        named("c.txt") { menu("a.txt", "重命名") }
        waitFor { File(dir, "c.txt").isFile && !File(dir, "a.txt").exists() }
        // Compressing c.txt is expected to write c.zip beside it.
        menu("c.txt", "压缩"); inDialog("确定").performClick()
        waitFor { File(dir, "c.zip").length() > 0 }
        select("b.md"); tap("分享")
        // Sharing starts a chooser whose EXTRA_INTENT carries the send intent; the stream URI in
        // it must use the app's file provider authority.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.torsalio.academy.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        File(dir, "x.apk").writeText("")
        vm.refresh(); waitText("x.apk")
        // Install is expected to start an intent typed as an Android package archive.
        menu("x.apk", "安装")
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    @Test fun searchFindsNestedFilesAndOpensThem() {
        File(dir, "sub/deep.txt").writeText("x")
        tap("搜索")
        // The search field is the only editable node; deep.txt sits one folder down, so the search
        // has to recurse into sub.
        rule.onNode(hasSetTextAction()).performTextInput("deep")
        waitText("deep.txt")
        rule.onNodeWithText("a.txt").assertDoesNotExist()
        click("deep.txt")
        // Opening a text file leaves the Files screen, and 返回 brings the listing back.
        gone("文件管理")
        tap("返回")
        waitText("a.txt")
    }

    @Test fun chmodDeleteAndBatchDelete() {
        // Clicks the first x toggle in the permission dialog, then applies; the check is only that
        // a.txt becomes executable.
        menu("a.txt", "修改权限"); rule.onAllNodesWithText("x")[0].performClick(); click("应用")
        waitFor { File(dir, "a.txt").canExecute() }
        File(dir, "c.txt").writeText("c")
        vm.refresh(); waitText("c.txt")
        menu("c.txt", "删除"); inDialog("删除").performClick()
        waitFor { !File(dir, "c.txt").exists() }
        gone("c.txt")
        // In multi-select mode a click on a row toggles its selection instead of opening it.
        tap("多选"); click("b.md"); click("sub"); tap("删除所选"); inDialog("删除").performClick()
        waitFor { !File(dir, "b.md").exists() && !File(dir, "sub").exists() }
    }

    @Test fun multiSelectCopiesMovesPastesAndCancels() {
        select("a.txt"); tap("复制到")
        // Clicking sub in the copy dialog moves into it, and the dialog then shows that folder's
        // canonical path.
        inDialog("sub").performClick(); waitText(File(dir, "sub").canonicalPath)
        named("new") { inDialog("新建文件夹").performClick() }
        waitText(File(dir, "sub/new").canonicalPath)
        inDialog("粘贴到此").performClick()
        // Copying keeps the source, so a.txt must exist in both places.
        waitFor { File(dir, "sub/new/a.txt").isFile && File(dir, "a.txt").isFile }
        // Cancelling the move dialog still leaves b.md on the clipboard as a pending move. The
        // banner reports it, and 粘贴到此 inside sub completes the move later.
        select("b.md"); tap("移动到"); inDialog("取消").performClick()
        waitText("剪贴板 1 项（移动）")
        click("sub"); waitText("new")
        click("粘贴到此")
        waitFor { File(dir, "sub/b.md").exists() && !File(dir, "b.md").exists() }
        // Entering multi-select with nothing chosen shows a count of zero until the selection is
        // cancelled.
        tap("多选"); waitText("已选 0 项"); tap("取消选择"); gone("已选 0 项")
    }

    @Test fun importCopiesPickedFilesAndReports() {
        val picked = File(app.filesDir, "picked.txt").apply { writeText("p") }
        more("导入文件")
        // The import picker is started for a result. The test answers it with a file URI, as if
        // picked.txt had been chosen.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitText("已导入 1 个文件")
        assertEquals("p", File(dir, "picked.txt").readText())
    }

    @Test fun executeAndExtract() {
        // The script's standard output is expected to appear somewhere on screen, which is why the
        // wait matches a substring.
        File(dir, "run.sh").apply { writeText("#!/bin/sh\necho ran-here\n"); setExecutable(true) }
        // A one-entry zip is written here for the extract action.
        ZipOutputStream(File(dir, "z.zip").outputStream()).use { it.putNextEntry(ZipEntry("in-zip.txt")); it.write("z".toByteArray()) }
        vm.refresh(); waitText("z.zip")
        menu("run.sh", "执行")
        waitText("ran-here", substring = true)
        menu("z.zip", "解压到此")
        waitFor { File(dir, "in-zip.txt").isFile }
        assertEquals("z", File(dir, "in-zip.txt").readText())
    }

    /**
     * The banner opens the all-files-access settings screen. 忽略 hides the banner and stores that
     * choice in the files preferences.
     */
    @Test fun permissionBannerRequestsAndHidesForGood() {
        click("授权")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app).nextStartedActivity.action)
        click("忽略")
        gone("授权")
        assertTrue(app.getSharedPreferences("files", 0).getBoolean("permission_banner_hidden", false))
    }

    @Test fun editorSavesPreviewsAndKeepsTheCursor() {
        click("b.md")
        val field = rule.onNode(hasSetTextAction())
        waitFor { field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text == "# 标题" }
        field.performTextReplacement("# 新标题\n正文")
        // Puts the cursor at offset 3 so the test can check that it survives saving, previewing
        // and returning to edit mode.
        field.performTextInputSelection(TextRange(3))
        tap("保存")
        waitFor { File(dir, "b.md").readText() == "# 新标题\n正文" }
        // Preview mode has no editable field.
        tap("预览"); rule.onNode(hasSetTextAction()).assertDoesNotExist()
        tap("编辑")
        rule.onNode(hasSetTextAction()).assert(SemanticsMatcher.expectValue(SemanticsProperties.TextSelectionRange, TextRange(3)))
        tap("返回")
        // Returning from the editor is expected to show the recent-files section.
        waitText("最近打开")
    }

    @Test fun imageOpensInThePreviewAndCloses() {
        // A real 4×4 PNG, so the image preview has something to decode.
        File(dir, "p.png").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.refresh(); waitText("p.png")
        click("p.png")
        gone("文件管理")
        rule.onNodeWithText("p.png").assertExists()
        tap("关闭")
        waitText("文件管理")
    }
}
