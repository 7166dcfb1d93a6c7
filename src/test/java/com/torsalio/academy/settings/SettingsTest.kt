/*
 * Drives MainActivity's settings page under Robolectric and checks that each UI action lands in
 * the app's settings repository, its RPC connection or ModelManageViewModel. Every UI test first
 * stores SETTINGS as the default home tab and launches the activity. It then clicks rows found
 * under a scrollable ancestor and polls the repository flows until the stored value matches. The
 * wait helpers drain the main looper themselves, so work posted to it keeps running while the test
 * thread blocks. The last three tests call ModelManageViewModel directly, checking its ordering,
 * default-toggle and validation rules without the UI.
 */
package com.torsalio.academy.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torsalio.academy.MainActivity
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.model.ModelProfile
import com.torsalio.academy.data.model.ProviderProfile
import com.torsalio.academy.data.settings.HomeTab
import com.torsalio.academy.data.settings.ResidentMode
import com.torsalio.academy.data.settings.ThemeMode
import com.torsalio.academy.rpc.ConnState
import com.torsalio.academy.runtime.RuntimeExtractor
import com.torsalio.academy.ui.settings.ModelManageViewModel
import com.torsalio.academy.ui.settings.ResidentWatcher
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty compose rule launches no activity itself, so each test starts MainActivity through
     * ActivityScenario after the repository has been primed.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    /**
     * The repository is read back through its flows to confirm what the UI wrote.
     */
    private val settings = app.settingsRepository

    /**
     * The default home is written before launch so the activity opens straight on settings; the
     * scenario is returned once 主题 is shown, because some tests later close it or deliver an
     * activity result to it.
     */
    private fun open() = runBlocking { settings.setDefaultHome(HomeTab.SETTINGS) }
        .let { ActivityScenario.launch(MainActivity::class.java) }.also { waitText("主题") }

    /**
     * Polls for up to 15 s until some node contains the text, or, with shown set to false, until
     * none does; substring matching lets the start of a longer status message match.
     */
    private fun waitText(text: String, shown: Boolean = true) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown }

    /**
     * Each poll first drains the Robolectric main looper so posted coroutines can finish, then
     * runs the suspend condition on the test thread with runBlocking.
     */
    private fun waitFor(cond: suspend () -> Boolean) =
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { cond() } }

    // A row or chip of the settings page (the tab bar has the same words).
    private fun item(label: String): SemanticsNodeInteraction =
        rule.onNode(hasText(label) and hasAnyAncestor(hasScrollAction())).performScrollTo()

    /**
     * Finds an editable field by its label; requiring SetText keeps a plain row with the same
     * words from matching.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Advances the paused main looper's clock by ms, running delayed tasks that fall due in that
     * span without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Picking the custom theme stores CUSTOM and shows the seed field; the typed hex 3366CC is
     * stored with full alpha as 0xFF3366CC.
     */
    @Test fun themeCustomTakesSeedColour() {
        open()
        item("自定义").performClick()
        waitFor { settings.themeMode.first() == ThemeMode.CUSTOM }
        field("种子色 #RRGGBB").performTextReplacement("3366CC")
        waitFor { settings.themeSeedColor.first() == 0xFF3366CCL }
        item("深色").performClick()
        waitFor { settings.themeMode.first() == ThemeMode.DARK }
        // Once DARK is selected, the seed field must be gone, and no node with SetText may remain.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    /**
     * Covers the three forms of the stored chat background: preset:<id>, file:<path> and none.
     */
    @Test fun chatBackgroundPresetImageOrNone() {
        val scenario = open()
        // theme.json is written after the page is already open, and the 黄昏 preset must still
        // appear without a restart.
        File(RuntimeExtractor.appConfigDir(app), "theme.json")
            .writeText("""{"backgrounds":{"presets":[{"id":"dusk","name":"黄昏","colors":["#FF8800"]}]}}""")
        waitText("黄昏")
        item("黄昏").performClick()
        waitFor { settings.chatBackground.first() == "preset:dusk" }

        val picked = Uri.parse("content://pictures/cat.png")
        // Robolectric serves these three bytes for the content URI, so the copy can be compared
        // byte for byte.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        item("自定义图片").performClick()
        // No real picker runs: the intent started for a result is taken from the shadow activity
        // and answered with RESULT_OK and the URI as data.
        scenario.onActivity {
            val sa = shadowOf(it)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        waitFor { settings.chatBackground.first().startsWith("file:") }
        // The stored value is file: followed by a path; the copy must sit directly in
        // filesDir/chat_bg and hold the picked bytes.
        val copy = File(runBlocking { settings.chatBackground.first() }.removePrefix("file:"))
        assertEquals(listOf<Byte>(1, 2, 3), copy.readBytes().toList())
        assertEquals(File(app.filesDir, "chat_bg"), copy.parentFile)

        // The dynamic flag is switched on separately from the chosen image, and choosing 无背景
        // afterwards stores none.
        item("动态背景").performClick()
        waitFor { settings.backgroundDynamicEnabled.first() }
        item("无背景").performClick()
        waitFor { settings.chatBackground.first() == "none" }
    }

    /**
     * Choosing 文件 stores FILES; after the first scenario is closed, a fresh launch must open on
     * the files screen, recognised by 文件管理.
     */
    @Test fun defaultHomeOpensOnNextStart() {
        val scenario = open()
        item("文件").performClick()
        waitFor { settings.defaultHome.first() == HomeTab.FILES }
        scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        waitText("文件管理")
    }

    /**
     * With TIMED mode and 1 minute, leaving the app keeps the RPC connected for up to 60 s of
     * looper time and drops it after that.
     */
    @Test fun residentModeDecidesWhatTheBackgroundDoes() {
        open()
        item("定时常驻").performClick()
        waitFor { settings.residentMode.first() == ResidentMode.TIMED }
        field("后台保留（分钟）").performTextReplacement("1")
        waitFor { settings.residentMinutes.first() == 1 }
        // The connection must be up before backgrounding, or the later CONNECTED assertion would
        // not show that it was kept.
        rule.waitUntil(15_000) { app.rpc.state.value == ConnState.CONNECTED }

        // The app going to the background (ProcessLifecycleOwner's ON_STOP) and coming back.
        val watcher = ResidentWatcher(app)
        // The watcher is invoked directly with the process owner; no real lifecycle event is sent.
        watcher.onStop(ProcessLifecycleOwner.get())
        // The real sleep lets work on other threads run between looper steps; together the rounds
        // advance 2 s of looper time.
        repeat(20) { idle(100); Thread.sleep(20) } // the mode and the minutes are read
        // About 32 s have passed, inside the 1-minute window.
        idle(30_000)
        assertEquals(ConnState.CONNECTED, app.rpc.state.value)
        // Another 31 s brings the total to about 63 s, past 60 s, so the connection is dropped.
        idle(31_000)
        assertEquals(ConnState.DISCONNECTED, app.rpc.state.value)
        watcher.onStart(ProcessLifecycleOwner.get())
        // There is no wait here, so onStart must restore CONNECTED before it returns.
        assertEquals(ConnState.CONNECTED, app.rpc.state.value)

        item("停止服务").performClick()
        assertEquals(ConnState.DISCONNECTED, app.rpc.state.value)
        watcher.onStart(ProcessLifecycleOwner.get()) // the button's stop is undone on coming back too
        assertEquals(ConnState.CONNECTED, app.rpc.state.value)
    }

    /**
     * Opens the terminal from settings, waits up to 5 s for its 执行 button, then goes back and
     * waits for the settings page again.
     */
    @Test fun terminalOpensAndReturns() {
        open()
        item("终端").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("执行").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("主题")
    }

    /**
     * A local HTTP server on a free port answers the model-list and chat-completion paths. The
     * test walks a new provider through creation, model fetch, test, default, reordering, enabling
     * and deletion.
     */
    @Test fun providerListDetailModelsFetchTestAndDefault() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var auth: String? = null
        // Each context replies 200 with a fixed JSON body and a Content-Length of its byte count,
        // and overwrites auth with the latest request's header.
        fun reply(path: String, body: String) = server.createContext(path) { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        reply("/v1/models", """{"data":[{"id":"cat-1"},{"id":"cat-2"}]}""")
        reply("/v1/chat/completions", """{"choices":[{"message":{"content":"喵"}}]}""")
        server.start()
        try {
            open()
            item("模型管理").performClick()
            // The built-in provider's row showing means the list has loaded.
            waitText("DeepSeek")
            rule.onNodeWithContentDescription("添加供应商").performClick()
            field("提供商名称").performTextReplacement("Local Cat")
            field("Base URL").performTextReplacement("http://127.0.0.1:${server.address.port}/v1")
            field("API Key").performTextReplacement("sk-cat")
            rule.onNodeWithText("保存").performScrollTo().performClick()
            // A new provider is saved disabled; the name Local Cat is expected to yield the key
            // local-cat, and the API key is stored under that key.
            waitText("已保存（默认禁用")
            waitFor { "local-cat" in settings.disabledProviders.first() && settings.providerApiKeys.first()["local-cat"] == "sk-cat" }

            rule.onNodeWithText("模型").performClick() // still the new provider's screen: its models use its new key
            rule.onNodeWithText("从供应商获取").performClick()
            waitText("cat-2")
            // The fetch must send the key typed on this screen as a Bearer token.
            assertEquals("Bearer sk-cat", auth)
            // The first 添加 belongs to cat-1, the first model the server lists, which the later
            // test message and the default check rely on.
            rule.onAllNodesWithText("添加")[0].performClick()
            waitText("已添加")
            rule.onNodeWithText("完成").performClick()
            rule.onNodeWithContentDescription("编辑").performClick()
            // Clearing auth shows that the header checked next came from the test call itself.
            auth = null
            rule.onNodeWithText("测试").performClick()
            waitText("测试通过：cat-1")
            assertEquals("Bearer sk-cat", auth)
            rule.onNodeWithText("保存").performClick()
            rule.onNodeWithContentDescription("设为默认").performClick()
            // 设为默认 stores the provider and the model together.
            waitFor { settings.llmProvider.first() == "local-cat" && settings.llmModel.first() == "cat-1" }

            // Back in the list, Local Cat comes after the built-in one: move it up and enable it.
            rule.onNodeWithContentDescription("返回").performClick()
            waitText("Local Cat")
            // Index 1 in both node lists is the second row, Local Cat: its switch empties the
            // disabled set, and its move-up button puts it ahead of deepseek-official.
            rule.onAllNodes(isToggleable())[1].performClick()
            rule.onAllNodesWithContentDescription("上移")[1].performClick()
            waitFor {
                settings.providerOrder.first() == listOf("local-cat", "deepseek-official") &&
                    settings.disabledProviders.first().isEmpty()
            }
            rule.onNodeWithText("Local Cat").performTouchInput { click(centerLeft) } // the row, not its buttons
            rule.onNodeWithText("删除供应商").performScrollTo().performClick()
            rule.onNodeWithText("删除").performClick()
            // Deletion is confirmed through the RPC provider list, not only on screen.
            waitFor { "local-cat" !in app.rpc.listProviders() }
        } finally {
            // stop(0) closes the server at once, and the finally block runs it even when an
            // assertion fails.
            server.stop(0)
        }
    }

    // The rules, on the view model.
    private fun vm() = ModelManageViewModel(app)

    /**
     * With the stored order [b, deepseek-official], those two come first in that order and a,
     * absent from the order, follows. The built-in provider is listed even though the map lacks
     * it, so it is marked not registered.
     */
    @Test fun buildItemsPutsTheStoredOrderFirstAndAlwaysListsTheBuiltIn() {
        val vm = vm()
        vm._providerOrder.value = listOf("b", "deepseek-official")
        val items = vm.buildItems(
            linkedMapOf(
                "a" to ProviderProfile(displayName = "A", models = listOf(ModelProfile("m1"), ModelProfile("m2"))),
                "b" to ProviderProfile(baseURL = "http://b"),
            ),
        )
        assertEquals(listOf("b", "deepseek-official", "a"), items.map { it.key })
        val builtin = items[1]
        assertEquals(true to false, builtin.isBuiltin to builtin.registered)
        // modelCount is the number of the profile's models, two here.
        assertEquals("A" to 2, items[2].displayName to items[2].modelCount)
    }

    /**
     * A different model of the same provider replaces only the model. Choosing the current pair
     * again resets the repository to the pair named in the last wait.
     */
    @Test fun toggleDefaultSetsThePairAndSwitchesBackWhenAlreadyDefault() {
        val vm = vm()
        vm.toggleDefault("cat", "m1")
        waitFor { vm.llmProvider.value == "cat" && vm.llmModel.value == "m1" }
        vm.toggleDefault("cat", "m2")
        waitFor { vm.llmModel.value == "m2" }
        vm.toggleDefault("cat", "m2")
        waitFor { settings.llmProvider.first() == "deepseek" && settings.llmModel.first() == "deepseek-v4-flash" }
    }

    @Test fun saveProviderRefusesBlankNameTheBuiltInKeyAndNonHttpUrls() {
        val vm = vm()
        fun save(key: String, name: String, url: String) =
            runBlocking { vm.saveProvider(key, name, url, "openai-completions", emptyList(), "k", "") }
        assertEquals("请填写提供商名称", save("", "", "http://x"))
        assertEquals("内置提供商不能覆盖", save("deepseek-official", "DeepSeek", "https://x"))
        assertEquals("Base URL 需以 http:// 或 https:// 开头", save("cat", "Cat", "ftp://x"))
        assertNull(runBlocking { app.rpc.listProviders() }["cat"])
    }
}
