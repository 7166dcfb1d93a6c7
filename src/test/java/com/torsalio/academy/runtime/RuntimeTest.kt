package com.torsalio.academy.runtime

import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.data.chat.MessageStatus
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.rpc.ConnState
import com.torsalio.academy.rpc.DshEvent
import com.torsalio.academy.rpc.DshLineCollector
import com.torsalio.academy.rpc.DshParams
import com.torsalio.academy.rpc.DshTurnEndKinds
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The client against the runtime stand-in, started by the app itself (extract + child process). */
@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    private val app = RuntimeEnvironment.getApplication() as MeowAcademyApp
    private val rpc = app.rpc

    @After
    fun tearDown() = rpc.stop()

    /** Events of [sid], collected from before the request that causes them. */
    private fun CoroutineScope.listen(sid: String): Channel<DshEvent> {
        // Unlimited capacity, so send never suspends the collector while the test is busy
        // elsewhere.
        val channel = Channel<DshEvent>(Channel.UNLIMITED)
        // UNDISPATCHED runs the body at once, up to its first suspension inside collect, so the
        // subscription is in place before listen returns.
        launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            rpc.events.collect { if (it.sessionId == sid) channel.send(it) }
        }
        return channel
    }

    /**
     * Returns the first event of the given type and adds every received event, the match included,
     * to seen. It fails after ten seconds.
     */
    private suspend fun Channel<DshEvent>.until(type: String, seen: MutableList<DshEvent>): DshEvent =
        withTimeout(10_000) {
            var event: DshEvent
            do { event = receive(); seen += event } while (event.type != type)
            event
        }

    /**
     * Joins the text of all text_delta events in order, giving the streamed reply.
     */
    private fun List<DshEvent>.text() = filter { it.type == "text_delta" }.joinToString("") { it.data.str("text") }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Sends with the meow-coder preset and leaves the workspace, persona and memory options null.
     */
    private suspend fun prompt(sid: String, message: String) = rpc.prompt(
        dshSessionId = sid, message = message, presetId = "meow-coder", workspacePath = null,
        personaId = null, personaEnabled = null, memoryEnabled = null,
    )

    @Test
    fun promptStreamsAReplyBuiltFromItsTextThenEndsTheTurn() = runBlocking {
        assertEquals(ConnState.CONNECTED, rpc.state.value)
        // The new session id is what listen filters events by.
        val sid = rpc.newSession(null)!!
        val events = listen(sid)
        assertNull(prompt(sid, "喵喵 hello\n/todo 洗碗, 扫地")!!.error)
        val seen = mutableListOf<DshEvent>()
        assertEquals(DshTurnEndKinds.COMPLETED, events.until("turn_end", seen).data.str("kind"))
        val text = seen.text()
        // The reply is expected to echo the prompt between blank lines and to name the preset;
        // text is also passed as the failure message.
        assertTrue(text, "\n\n喵喵 hello\n/todo 洗碗, 扫地\n\n共" in text && "meow-coder" in text)
        assertTrue(seen.any { it.type == "thinking_delta" })
        val todos = seen.last { it.type == "todo" }.data.getValue("items").jsonArray.map { it.jsonObject }
        assertEquals(listOf("洗碗", "扫地"), todos.map { it.str("text") })
        assertTrue(todos.all { it.str("status") == "done" })
        assertEquals("done", seen.last { it.type == "subagent" }.data.getValue("run").jsonObject.str("status"))
        // A second prompt while a turn runs is refused; after the end the session takes the next turn.
        assertNull(prompt(sid, "again")!!.error)
        assertTrue(prompt(sid, "busy")!!.error != null)
        // The second turn's reply is expected to mention its turn number.
        assertTrue("第 2 轮" in mutableListOf<DshEvent>().also { events.until("turn_end", it) }.text())
        // Stops the listen collector, which would otherwise keep runBlocking from returning.
        coroutineContext.cancelChildren()
    }

    @Test
    fun aQuestionWaitsForItsAnswerAndTheTurnGoesOnWithIt() = runBlocking {
        val sid = rpc.newSession(null)!!
        val events = listen(sid)
        prompt(sid, "/ask 午饭吃什么 | 面 | 饭")
        val seen = mutableListOf<DshEvent>()
        // The /ask line becomes an ask_question tool call, whose arguments arrive as a JSON string
        // that has to be parsed again.
        val call = events.until("tool_call", seen).data.getValue("call").jsonObject
        assertEquals("ask_question", call.str("name"))
        val question = Json.parseToJsonElement(call.str("arguments")).jsonObject
            .getValue("questions").jsonArray[0].jsonObject
        assertEquals("午饭吃什么", question.str("question"))
        assertEquals(listOf("面", "饭"), question.getValue("options").jsonArray.map { it.jsonPrimitive.content })
        val id = call.str("id")
        // Answers question 0 with the option 饭 by call id; the tool result and the reply are then
        // expected to contain it.
        assertTrue(rpc.answerQuestion(sid, id, listOf(DshParams.QuestionAnswer(0, listOf("饭")))))
        assertTrue("饭" in events.until("tool_result", seen).data.str("result"))
        assertEquals(DshTurnEndKinds.COMPLETED, events.until("turn_end", seen).data.str("kind"))
        assertTrue("饭" in seen.text())
        // Once answered, the call takes neither another answer nor a cancel.
        assertFalse(rpc.cancelQuestion(sid, id))
        coroutineContext.cancelChildren()
    }

    @Test
    fun aRequestWithoutAnAnswerGivesNull() = runBlocking {
        // A socket that listens on loopback but never replies, so fetch_models gets no answer
        // within 300 ms and request gives null.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val params = buildJsonObject { put("baseURL", "http://127.0.0.1:${silent.localPort}"); put("apiKey", "k") }
            assertNull(rpc.request("fetch_models", params, timeoutMs = 300))
        }
        // Once stopped, state is DISCONNECTED and newSession gives null until start brings the
        // connection back.
        rpc.stop()
        assertEquals(ConnState.DISCONNECTED, rpc.state.value)
        assertNull(rpc.newSession(null))
        rpc.start()
        assertTrue(rpc.newSession(null) != null)
    }

    @Test
    fun aBadFrameIsSkipped() = runBlocking {
        val events = listen("s-x")
        // Feeds raw lines straight into the client's line parser. A truncated object and a JSON
        // array are expected to be skipped, so the valid frame after them still arrives.
        val lines = DshLineCollector(rpc)
        lines.emit("{\"type\": \"text_delta\", ")
        lines.emit("[1, 2]")
        lines.emit("{\"type\":\"text_delta\",\"sessionId\":\"s-x\",\"text\":\"ok\"}")
        assertEquals("ok", events.until("text_delta", mutableListOf()).data.str("text"))
        // The connection still answers requests after the bad frames.
        assertTrue(rpc.listPresets().isNotEmpty())
        coroutineContext.cancelChildren()
    }

    @Test
    fun daoKeepsSessionsNewestFirstAndDeletesASessionWithItsMessages() = runBlocking {
        val dao = app.database.chatDao()
        // updatedAt values 1 and 2 make b the newest, so b is listed first.
        val a = dao.insertSession(SessionEntity(title = "a", updatedAt = 1))
        val b = dao.insertSession(SessionEntity(title = "b", updatedAt = 2))
        assertEquals(listOf(b, a), dao.sessions().first().map { it.id })
        // touchSession is expected to move a ahead of b, as the title order checked below shows.
        dao.touchSession(a)
        dao.renameSession(a, "a2")
        assertEquals(listOf("a2", "b"), dao.sessions().first().map { it.title })
        val first = dao.insertMessage(MessageEntity(sessionId = a, role = "user", text = "q", createdAt = 5))
        val reply = dao.insertMessage(
            MessageEntity(sessionId = a, role = "assistant", text = "…", status = MessageStatus.STREAMING, createdAt = 6),
        )
        val other = dao.insertMessage(MessageEntity(sessionId = b, role = "user", text = "x"))
        // The reply is updated in place and keeps its position after the user message within
        // session a.
        dao.updateMessageContent(reply, text = "", status = MessageStatus.DONE)
        dao.updateMessageSegments(reply, "[]")
        val messages = dao.messages(a).first()
        assertEquals(listOf(first, reply), messages.map { it.id })
        assertEquals(MessageStatus.DONE, messages[1].status)
        assertEquals("[]", messages[1].segmentsJson)
        // Deleting a is expected to remove its messages as well, while b's message stays.
        dao.deleteSession(a)
        assertNull(dao.getSession(a))
        assertTrue(dao.messages(a).first().isEmpty())
        assertEquals(listOf(other), dao.messages(b).first().map { it.id })
    }

    @Test
    fun catalogIsCachedAndKeptWhenTheRuntimeIsGone() = runBlocking {
        // The catalog file in files/runtime is the reference list of preset and persona ids.
        val shipped = Json.parseToJsonElement(File(app.filesDir, "runtime/catalog.json").readText()).jsonObject
        fun ids(key: String) = shipped.getValue(key).jsonArray.map { it.jsonObject.str("id") }
        val catalog = app.personaCatalog
        catalog.refresh()
        assertEquals(ids("presets"), catalog.presets.first().map { it.id })
        assertEquals(ids("personas"), catalog.personas.first().map { it.id })
        // With the runtime stopped, refresh is expected to keep the cached lists rather than empty
        // them.
        rpc.stop()
        catalog.refresh()
        assertEquals(ids("presets"), catalog.presets.first().map { it.id })
    }

    @Test
    fun aChangedConfigFileReachesItsListener() = runBlocking {
        // The default code corner radius is 8 dp. The test writes an override into the app config
        // directory, waits for 21, then deletes the file and waits for the default to return.
        val config = app.markdownConfigRepository.config
        assertEquals(8f, config.value.light.code.cornerRadiusDp)
        val file = File(RuntimeExtractor.appConfigDir(app), "markdown.json")
        file.writeText("""{"light": {"code": {"cornerRadiusDp": 21}}}""")
        // Polls every 50 ms because the change arrives asynchronously, and gives up after ten
        // seconds.
        withTimeout(10_000) { while (config.value.light.code.cornerRadiusDp != 21f) delay(50) }
        file.delete()
        withTimeout(10_000) { while (config.value.light.code.cornerRadiusDp != 8f) delay(50) }
    }
}
