/*
 * Drives the Chat screen end to end against the runtime the app starts, checking the rows stored
 * through the chat DAO and what the UI shows. Each test seeds Room, calls `open` to mount the
 * screen and wait for a connection, then works through UI actions. Persisted state is checked
 * through `sessions`, `messages` and the settings flows. `wait` idles the main looper on every
 * poll so view-model work advances. `launchComponentActivity` is shared with other tests in this
 * package and resets app-wide state before each launch.
 */
package com.torsalio.academy.chat

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.data.chat.MessageStatus
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.data.model.ModelProfile
import com.torsalio.academy.data.settings.FeatureModelRoute
import com.torsalio.academy.data.settings.settingsDataStore
import com.torsalio.academy.rpc.ConnState
import com.torsalio.academy.ui.chat.ChatScreen
import com.torsalio.academy.ui.chat.Segment
import com.torsalio.academy.ui.chat.parseSegments
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Launches [content] in ComponentActivity (registered here: the manifest lacks it). The sandbox keeps
 * statics between tests: clear the first app's settings store and drop the view-model factory holding that app.
 */
fun launchComponentActivity(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    runBlocking { app.settingsDataStore.edit { it.clear() } }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // `configChanges = -1` sets every bit, so the activity handles all configuration changes
    // itself. That is why `setQualifiers` later resizes it without recreating it.
    shadowOf(app.packageManager).addOrUpdateActivity(
        ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; configChanges = -1 },
    )
    // Content is set inside `onActivity`, which runs on the main thread once the activity has
    // launched.
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}

/** The Chat tab on the runtime stand-in that the app starts, with its Room store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp")
class ChatScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    private val dao = app.database.chatDao()
    private val settings = app.settingsRepository

    private lateinit var scenario: ActivityScenario<ComponentActivity>

    /**
     * Stops the runtime, then closes the activity. Every test calls `open`, so `scenario` is set
     * by this point.
     */
    @After fun stop() = app.rpc.stop().also { scenario.close() }

    private fun open() {
        // Screen tests start only after the runtime reports CONNECTED, within the 15-second limit
        // of `wait`.
        scenario = launchComponentActivity { ChatScreen(bottomPad = 0.dp, imeZoom = 0f) }
        wait { app.rpc.state.value == ConnState.CONNECTED }
    }

    /** Runs the main looper too: the view model's coroutines resume there. */
    private fun wait(cond: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Substring match by default. Pass false to match only a node whose whole text equals `text`.
     */
    private fun has(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun click(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun sessions() = runBlocking { dao.sessions().first() }
    /**
     * Messages of the first session in DAO order, or an empty list when there is no session.
     */
    private fun messages() = sessions().firstOrNull()?.let { runBlocking { dao.messages(it.id).first() } }.orEmpty()
    private fun reply() = messages().last()
    /**
     * `!!` makes the test fail right away if the stored segments JSON does not parse.
     */
    private fun segments() = reply().segmentsJson.parseSegments()!!
    /** The turn is over once the stop button is gone (after the final write). */
    private fun done() = wait { rule.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isEmpty() && reply().role == "assistant" }
    /**
     * The drawer counts as closed once its "多选" action is no longer displayed.
     */
    private fun closed() = rule.onNodeWithText("多选").assertIsNotDisplayed()

    /** Returns once the user message and the reply row are stored. */
    private fun send(text: String) {
        // Waits for at least two new rows: the user's message and the reply row created for it.
        val before = messages().size
        rule.onNode(hasSetTextAction()).performTextInput(text)
        click("发送")
        wait { messages().size >= before + 2 }
    }

    /**
     * Walks the Android view tree depth-first and collects the text of each `TextView`. Compose
     * nodes without a backing `TextView` are not seen.
     */
    private fun views(v: View): List<String> = (v as? TextView)?.let { listOf("${it.text}") }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty()
    /**
     * Polls the window's view tree until some `TextView` text starts with `prefix`.
     */
    private fun shown(prefix: String) = scenario.onActivity { root -> wait { views(root.window.decorView).any { it.startsWith(prefix) } } }

    @Test
    fun sendStreamsTheReplyKeepsItAndShowsRuntimeErrors() {
        runBlocking { // taller than the screen: the sent message and its reply still show at the bottom
            val id = dao.insertSession(SessionEntity(title = "旧", workspacePath = "/a"))
            repeat(30) { dao.insertMessage(MessageEntity(sessionId = id, role = "user", text = "旧消息 $it", segmentsJson = null, status = MessageStatus.DONE, createdAt = 0)) }
        }
        open()
        // The last of the 30 seeded messages must be visible, so the list starts at its bottom.
        shown("旧消息 29")
        send("你好猫咪")
        done()
        val text = segments().filterIsInstance<Segment.Text>().single().text
        // The reply is expected to start with "第 1 轮", contain the prompt between blank lines and
        // then "共". The text is the assertion message, so a failure prints it.
        assertTrue(text, text.startsWith("第 1 轮") && "\n\n你好猫咪\n\n共" in text)
        shown("第 1 轮")

        // With the runtime stopped, the next prompt gets no answer. The reply row must end as
        // ERROR and the error text must appear on screen.
        app.rpc.stop()
        send("还在吗")
        done()
        assertEquals(MessageStatus.ERROR, reply().status)
        wait { has("prompt 无响应") }
    }

    @Test
    fun sessionsDrawerSwitchesRenamesDeletesAndFilters() {
        runBlocking {
            // Two sessions per workspace, so the workspace filter can hide the /b pair once an /a
            // session is current. `updatedAt` is set to the index.
            listOf("甲" to "/a", "乙" to "/a", "丙" to "/b", "丁" to "/b").forEachIndexed { i, (t, w) ->
                dao.insertSession(SessionEntity(title = t, workspacePath = w, updatedAt = i.toLong()))
            }
        }
        open()
        wait { has("丁") }
        click("会话列表")
        tap("甲")
        // Picking 甲 makes /a the current workspace, which the header shows as "/a ·".
        wait { has("/a ·") }
        closed()
        click("会话列表")
        // Tapping the right edge, outside the drawer, must close it.
        rule.onRoot().performTouchInput { click(centerRight) }
        closed()
        click("会话列表")
        tap("本工作区")
        wait { !has("丁") }
        // The chosen filter is persisted as "workspace".
        assertEquals("workspace", runBlocking { settings.sessionFilter.first() })
        tap("全部")
        wait { has("丁") }

        // Index 1 is expected to be 丙's row, since the next line finds a text field holding "丙".
        rule.onAllNodesWithContentDescription("重命名")[1].performClick()
        rule.onNode(hasSetTextAction() and hasText("丙")).performTextReplacement("小丙")
        tap("确定")
        wait { sessions().any { it.title == "小丙" } }
        // Index 0 is expected to be 丁's row, as the wait after it shows.
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        wait { sessions().none { it.title == "丁" } }
        tap("多选")
        tap("小丙")
        tap("乙")
        // The bulk-delete label shows the count of selected sessions, here 2.
        tap("删除所选（2）")
        wait { sessions().map { it.title } == listOf("甲") }
        click("关闭")
        closed()
        // A new session is stored and listed first, next to the remaining 甲.
        click("新建会话")
        wait { sessions().size == 2 && sessions()[0].title == "新会话" }
    }

    @Test
    fun questionIsAnsweredOrCancelled() {
        open()
        // The prompt follows the "/ask question | option | option" form, and the runtime is
        // expected to ask that question with those options.
        send("/ask 喜欢哪种猫 | 橘猫 | 黑猫")
        // Exact match, so the option itself is found and not the prompt text that contains "橘猫".
        wait { has("橘猫", false) }
        tap("橘猫")
        tap("提交")
        done()
        // The chosen option is stored as the tool call's result.
        assertEquals("用户回答：橘猫", segments().filterIsInstance<Segment.Tool>().single().call.result)

        send("/ask 继续吗")
        // Exact match, so only a node whose whole text is "取消" counts.
        wait { has("取消", false) }
        tap("取消")
        done()
        assertEquals("用户取消了提问", segments().filterIsInstance<Segment.Tool>().single().call.result)
    }

    @Test
    fun todoAndSubagentShowInTheStatusBar() {
        open()
        send("/todo 洗碗, 擦桌")
        done()
        wait { has("✔ 洗碗") && has("✔ 擦桌") && has("子代理 worker：完成 · 完成 2 项：洗碗、擦桌") }
    }

    @Test @Config(qualifiers = "w300dp-h900dp")
    fun dashboardSwitchesPanelsAndStoresChoices() {
        // The session's workspace sits under `filesDir/ws`, with `notes.md` in it, so the Files
        // panel has something to list.
        runBlocking { dao.insertSession(SessionEntity(title = "甲", workspacePath = "${app.filesDir}/ws")) }
        File(app.filesDir, "ws/notes.md").apply { parentFile!!.mkdirs() }.writeText("hi")
        open()
        rule.waitForIdle()
        RuntimeEnvironment.setQualifiers("w600dp-h900dp") // a wider window, resized in place: the closed panel follows
        click("仪表盘")
        rule.onAllNodesWithText("跟随当前模型")[0].performClick()
        val option = "DeepSeek · deepseek-v4-flash"
        wait { has(option) }
        tap(option)
        // The model choice is stored under the "title" feature route.
        wait { runBlocking { settings.featureRoutes.first() }["title"] == FeatureModelRoute("deepseek-official", "deepseek-v4-flash") }
        // A model added in the settings is offered the next time the dashboard opens.
        runBlocking { app.rpc.saveModels("deepseek-official", listOf(ModelProfile("deepseek-v4-flash"), ModelProfile("deepseek-v4-pro"))) }
        // Tapping the left edge dismisses the dashboard panel.
        rule.onRoot().performTouchInput { click(centerLeft) }
        click("仪表盘")
        rule.onAllNodesWithText("跟随当前模型")[0].performClick()
        wait { has("DeepSeek · deepseek-v4-pro") }
        tap("DeepSeek · deepseek-v4-pro")
        click("文件")
        wait { has("notes.md") }
        // The last panel chosen is persisted as "FILES".
        assertEquals("FILES", runBlocking { settings.dashboardFeature.first() })
        click("统计")
        wait { has("工具调用") }
        click("工作区设置")
        wait { has("记忆") }
        tap("记忆")
        rule.onNode(hasSetTextAction() and hasText("会话目标")).performTextInput("整理文档")
        tap("设定目标")
        // The goal is stored, and tapping "记忆" leaves memory disabled for the session.
        wait { sessions()[0].goal == "整理文档" && sessions()[0].memoryEnabled == false }
    }

    @Test
    fun backgroundFromSettingsShowsBehindTheList() {
        val png = File(app.filesDir, "bg.png")
        // A 4×4 PNG. PNG is lossless, so the quality argument 0 has no effect.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) }
        open()
        // No background node exists before one is set.
        assertTrue(rule.onAllNodesWithTag("chatBackground").fetchSemanticsNodes().isEmpty())
        // The "file:" prefix is the stored form that `parseChatBackground` maps to a file
        // background.
        runBlocking { settings.setChatBackground("file:${png.absolutePath}") }
        wait { rule.onAllNodesWithTag("chatBackground").fetchSemanticsNodes().isNotEmpty() }
    }
}
