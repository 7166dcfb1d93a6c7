package com.torsalio.academy.chat

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.chat.MessageStatus
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.data.settings.FeatureModelRoute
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Chat tab on the runtime stand-in that the app starts, with its Room store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp")
class ChatScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    private val dao = app.database.chatDao()
    private val settings = app.settingsRepository

    private lateinit var scenario: ActivityScenario<ComponentActivity>

    @After fun stop() {
        app.rpc.stop()
        scenario.close()
        println("DBG closed " + scenario.state)
    }

    private fun open() {
        scenario = launchComponentActivity()
        scenario.onActivity { it.setContent { ChatScreen(bottomPad = 0.dp, imeZoom = 0f) } }
        wait { app.rpc.state.value == ConnState.CONNECTED }
        println("DBG roots " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().size)
    }

    private fun wait(cond: () -> Boolean) = try { rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); cond() } } catch (e: Throwable) {
        println(rule.onRoot().printToString()); println("DBG " + sessions() + " M " + messages().map { it.role + ":" + it.status + ":" + it.segmentsJson?.take(80) }); throw e }
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    private fun sessions() = runBlocking { dao.sessions().first() }
    private fun messages() = sessions().firstOrNull()?.let { s -> runBlocking { dao.messages(s.id).first() } }.orEmpty()
    private fun reply() = messages().last()
    private fun segments() = reply().segmentsJson.parseSegments()!!
    /** The turn is over once the stop button is gone (the final write comes before it). */
    private fun done() = wait { rule.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isEmpty() && reply().role == "assistant" }
    private fun closed() = rule.onNodeWithText("多选").assertIsNotDisplayed()

    /** Returns once the user message and the assistant row are stored. */
    private fun send(text: String) {
        val before = messages().size
        rule.onNode(hasSetTextAction()).performTextInput(text)
        click("发送")
        wait { messages().size >= before + 2 }
    }

    private fun views(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun sendStreamsTheReplyKeepsItAndShowsRuntimeErrors() {
        open()
        send("你好猫咪")
        done()
        assertEquals("你好猫咪", sessions().single().title)
        val text = segments().filterIsInstance<Segment.Text>().single().text
        assertTrue(text, text.startsWith("第 1 轮") && "> 你好猫咪" in text)
        assertTrue(segments().none { it is Segment.Notice })
        var root: View? = null
        scenario.onActivity { root = it.window.decorView }
        wait { views(root!!).any { it.startsWith("第 1 轮") } }

        app.rpc.stop()
        send("还在吗")
        done()
        assertEquals(MessageStatus.ERROR, reply().status)
        wait { has("prompt 无响应") }
    }

    @Test
    fun sessionsDrawerSwitchesRenamesDeletesAndFilters() {
        runBlocking {
            listOf("甲" to "/a", "乙" to "/a", "丙" to "/b", "丁" to "/b").forEachIndexed { i, (t, w) ->
                dao.insertSession(SessionEntity(title = t, workspacePath = w, updatedAt = i.toLong()))
            }
        }
        open()
        wait { has("丁") }
        click("会话列表")
        rule.onNodeWithText("甲").performClick()
        wait { rule.onAllNodesWithText("甲").fetchSemanticsNodes().size == 2 }
        closed()
        click("会话列表")
        rule.onRoot().performTouchInput { click(centerRight) }
        closed()
        click("会话列表")
        rule.onNodeWithText("本工作区").performClick()
        wait { !has("丁") }
        assertEquals("workspace", runBlocking { settings.sessionFilter.first() })
        rule.onNodeWithText("全部").performClick()
        wait { has("丁") }

        rule.onAllNodesWithContentDescription("重命名")[1].performClick()
        rule.onNode(hasSetTextAction() and hasText("丙")).performTextReplacement("小丙")
        rule.onNodeWithText("确定").performClick()
        wait { sessions().any { it.title == "小丙" } }
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        wait { sessions().none { it.title == "丁" } }
        rule.onNodeWithText("多选").performClick()
        rule.onNodeWithText("小丙").performClick()
        rule.onNodeWithText("乙").performClick()
        rule.onNodeWithText("删除所选（2）").performClick()
        wait { sessions().map { it.title } == listOf("甲") }
        click("关闭")
        closed()
        click("新建会话")
        wait { sessions().size == 2 && sessions()[0].title == "新会话" }
    }

    @Test
    fun questionIsAnsweredOrCancelled() {
        open()
        send("/ask 喜欢哪种猫 | 橘猫 | 黑猫")
        wait { has("橘猫") }
        rule.onNodeWithText("橘猫").performClick()
        rule.onNodeWithText("提交").performClick()
        done()
        assertEquals("用户回答：橘猫", segments().filterIsInstance<Segment.Tool>().single().call.result)

        send("/ask 继续吗")
        wait { has("取消") }
        rule.onNodeWithText("取消").performClick()
        done()
        assertEquals("用户取消了提问", segments().filterIsInstance<Segment.Tool>().single().call.result)
    }

    @Test
    fun todoAndSubagentShowInTheStatusBar() {
        open()
        send("/todo 洗碗, 擦桌")
        done()
        wait { has("✔ 擦桌") && has("子代理 worker：完成 · 完成 2 项：洗碗、擦桌") }
        assertTrue(has("✔ 洗碗"))
    }

    @Test
    fun dashboardSwitchesPanelsAndStoresChoices() {
        runBlocking { dao.insertSession(SessionEntity(title = "甲", workspacePath = app.filesDir.absolutePath + "/ws")) }
        File(app.filesDir, "ws").mkdirs()
        File(app.filesDir, "ws/notes.md").writeText("hi")
        open()
        click("仪表盘")
        rule.onAllNodesWithText("跟随当前模型")[0].performClick()
        wait { has("DeepSeek · deepseek-v4-flash") }
        rule.onNodeWithText("DeepSeek · deepseek-v4-flash").performClick()
        wait { runBlocking { settings.featureRoutes.first() }["title"] == FeatureModelRoute("deepseek-official", "deepseek-v4-flash") }
        click("文件")
        wait { has("notes.md") }
        assertEquals("FILES", runBlocking { settings.dashboardFeature.first() })
        click("统计")
        wait { has("工具调用") }
        click("工作区设置")
        wait { has("记忆") }
        rule.onNodeWithText("记忆").performClick()
        rule.onNode(hasSetTextAction() and hasText("会话目标")).performTextInput("整理文档")
        rule.onNodeWithText("设定目标").performClick()
        wait { sessions()[0].goal == "整理文档" && sessions()[0].memoryEnabled == false }
        click("关闭仪表盘")
    }

    @Test
    fun backgroundFromSettingsShowsBehindTheList() {
        val png = File(app.filesDir, "bg.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        open()
        assertTrue(rule.onAllNodesWithTag("chatBackground").fetchSemanticsNodes().isEmpty())
        runBlocking { settings.setChatBackground("file:${png.absolutePath}") }
        wait { rule.onAllNodesWithTag("chatBackground").fetchSemanticsNodes().isNotEmpty() }
    }
}
