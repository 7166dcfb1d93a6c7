/*
 * Checks the chat rules that run without a live runtime. `TurnSegmentBuilder` turns stream frames
 * into stored segments that survive a JSON round trip. Each turn-end kind leaves its own notice.
 * `ChatMessageList` offers an answer form only for the matching pending question. The helpers
 * build the JSON frames the builder consumes, and the last test mounts the list through
 * `launchComponentActivity`.
 */
package com.torsalio.academy.chat

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.rpc.DshTurnEndKinds
import com.torsalio.academy.ui.chat.ChatMessageList
import com.torsalio.academy.ui.chat.PendingQuestion
import com.torsalio.academy.ui.chat.Segment
import com.torsalio.academy.ui.chat.ToolCall
import com.torsalio.academy.ui.chat.TurnSegmentBuilder
import com.torsalio.academy.ui.chat.parseSegments
import com.torsalio.academy.ui.chat.segmentsToJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * An empty compose rule is used because the activity is launched separately by
     * `launchComponentActivity`.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Builds a flat JSON object whose values are all string primitives, for example {"text":"想"}.
     */
    private fun frame(vararg kv: Pair<String, String>) = JsonObject(kv.associate { (k, v) -> k to JsonPrimitive(v) })
    /**
     * A tool call frame nests the id, name and empty arguments under "call".
     */
    private fun call(id: String, name: String) = JsonObject(mapOf("call" to frame("id" to id, "name" to name, "arguments" to "{}")))

    @Test
    fun builderMergesTextFillsToolResultsAndSurvivesJson() {
        // Trace: the thinking delta gets its own segment, and the two text deltas merge into "你好".
        // Each tool call becomes a Tool segment, and the result is filled into c1 by `callId`, so
        // c2 stays without a result. Text arriving after the tools starts a new Text segment, "完".
        val b = TurnSegmentBuilder()
        b.apply("thinking_delta", frame("text" to "想"))
        b.apply("text_delta", frame("text" to "你"))
        b.apply("text_delta", frame("text" to "好"))
        b.apply("tool_call", call("c1", "read"))
        b.apply("tool_call", call("c2", "ask_question"))
        b.apply("tool_result", frame("callId" to "c1", "result" to "ok"))
        b.apply("text_delta", frame("text" to "完"))
        // `apply` returns the end kind for a `turn_end` frame. The expected list below has no
        // Notice, so "completed" adds none.
        assertEquals(DshTurnEndKinds.COMPLETED, b.apply("turn_end", frame("kind" to "completed")))
        assertEquals(
            listOf(
                Segment.Thinking("想"), Segment.Text("你好"), Segment.Tool(ToolCall("c1", "read", "{}", "ok")),
                Segment.Tool(ToolCall("c2", "ask_question", "{}")), Segment.Text("完"),
            ),
            b.segments,
        )
        // Serialising and parsing back must give equal segments. Malformed JSON parses to null
        // rather than throwing.
        assertEquals(b.segments, segmentsToJson(b.segments).toString().parseSegments())
        assertNull("{broken".parseSegments())
    }

    @Test
    fun eachTurnEndKindLeavesItsNotice() {
        // Each kind is fed to a fresh builder with error "boom", and each must leave exactly one
        // Notice. The unknown kind "odd" is echoed inside its notice.
        val notices = listOf("error", "interrupted", "blocked", "max-tokens", "aborted", "odd").map { kind ->
            TurnSegmentBuilder().apply { apply("turn_end", frame("kind" to kind, "error" to "boom")) }.segments.single()
        }
        assertEquals(
            listOf("出错了：boom", "回复被中断", "回复被拦截", "已达最大输出长度", "已停止", "回复结束：odd").map { Segment.Notice(it) },
            notices,
        )
        // `end(null, null)` stands for a stream that stopped with no turn end, and it leaves the
        // disconnect notice.
        assertEquals(listOf(Segment.Notice("连接断开，回复未完成")), TurnSegmentBuilder().apply { end(null, null) }.segments)
    }

    /**
     * A stored assistant message whose only segment is an unanswered `ask_question` call with the
     * given id.
     */
    private fun question(id: Long, callId: String) = MessageEntity(
        id = id, sessionId = 1, role = "assistant", text = "",
        segmentsJson = segmentsToJson(listOf(Segment.Tool(ToolCall(callId, "ask_question", "{}")))).toString(),
    )

    /** Only the latest unanswered call takes input, while a question of this session waits. */
    @Test
    fun onlyTheLatestQuestionOfThisSessionIsActive() {
        // The pending question is held in Compose state so the change below recomposes the list.
        val pending = mutableStateOf<PendingQuestion?>(PendingQuestion("s1", "c2"))
        val scenario = launchComponentActivity {
            ChatMessageList(
                messages = listOf(question(1, "c1"), question(2, "c2")), streaming = null, currentId = 1,
                pendingQuestion = pending.value, dshSessionIdOf = { "s1" }, onAnswerQuestion = { _, _ -> },
                onCancelQuestion = {}, todos = null, subagentRuns = emptyList(), onOpenDashboard = {},
                listState = rememberLazyListState(),
            )
        }
        // Both messages are questions from session "s1", yet only one submit button is shown: the
        // one for c2, the latest call, which matches the pending question.
        assertEquals(1, rule.onAllNodesWithText("提交").fetchSemanticsNodes().size)
        // The same call id under another session must leave no form active.
        pending.value = PendingQuestion("other", "c2")
        // Lets the recomposition triggered by the state change finish before querying.
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("提交").fetchSemanticsNodes().size)
        scenario.close()
    }
}
