package com.torsalio.academy.ui.chat

import android.util.Base64
import com.torsalio.academy.data.chat.ChatDao
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.data.chat.MessageStatus
import com.torsalio.academy.data.settings.SettingsRepository
import com.torsalio.academy.rpc.ConnState
import com.torsalio.academy.rpc.DshError
import com.torsalio.academy.rpc.DshRpcClient
import com.torsalio.academy.rpc.DshTurnEndKinds
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** 一次工具调用；result 为空表示尚未返回。 */
@Serializable
data class ToolCall(val id: String, val name: String, val arguments: String = "", val result: String = "")

/** 助手消息的组成片段，按到达顺序存入 segments_json。 */
@Serializable
sealed interface Segment {
    /**
     * With the default class discriminator, each segment is encoded with a "type" field holding
     * its SerialName, so Text("hi") becomes {"type":"text","text":"hi"}. Renaming a SerialName
     * stops stored rows from decoding.
     */
    @Serializable @SerialName("text") data class Text(val text: String) : Segment
    @Serializable @SerialName("thinking") data class Thinking(val text: String) : Segment
    @Serializable @SerialName("tool") data class Tool(val call: ToolCall) : Segment
    /** 非正常结束等提示，显示在消息末尾。 */
    @Serializable @SerialName("notice") data class Notice(val text: String) : Segment
}

/**
 * ignoreUnknownKeys lets rows that carry extra fields still decode instead of failing.
 */
private val segmentJson = Json { ignoreUnknownKeys = true }
private val segmentListSerializer = ListSerializer(Segment.serializer())

/**
 * Encodes the whole list as one JSON array; ChatViewModel.send stores its toString() as
 * segmentsJson.
 */
fun segmentsToJson(segments: List<Segment>): JsonArray =
    segmentJson.encodeToJsonElement(segmentListSerializer, segments).jsonArray

/** null、空串或损坏的 JSON 都得到 null。 */
fun String?.parseSegments(): List<Segment>? =
    if (isNullOrBlank()) null else runCatching { segmentJson.decodeFromString(segmentListSerializer, this) }.getOrNull()

/** 正在流式输出的助手消息。 */
data class StreamingState(val sessionId: Long, val messageId: Long, val segments: List<Segment>)

/**
 * A tool_call whose name is in this set marks a question that waits for the user; streamCollector
 * checks names against it.
 */
val QuestionToolNames = setOf("ask_question", "question")

/** 等待用户作答的提问；sessionId 是 dsh 会话 id。 */
data class PendingQuestion(val sessionId: String?, val toolCallId: String)

data class TodoItemView(val id: String, val text: String, val status: String)

/**
 * Only summary stays null when absent; id is the key streamCollector uses to replace an earlier
 * state of the same run.
 */
data class SubagentRun(val id: String, val name: String, val status: String, val summary: String?)

/** 输入框里待发送的附件，已复制到应用缓存目录。 */
data class PendingAttachment(val name: String, val path: String, val mime: String)

/** 只有最新一个未作答、且当前会话确有等待中的提问时，该提问才可作答。 */
internal fun questionActive(call: ToolCall, pending: PendingQuestion?, latestQuestionCallId: String?) =
    pending != null && call.id == latestQuestionCallId && call.result.isBlank()

/**
 * Gives the primitive's content for key; a missing key, or an object or array value, yields null.
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content

/**
 * 把一轮对话的事件拼成片段：相邻的文本增量合并，工具结果写回对应调用，轮次结束时按 kind 追加提示。
 */
internal class TurnSegmentBuilder {
    /**
     * Ordered and mutable; streamCollector and runStream copy it with toList() before publishing,
     * because it keeps changing while events arrive.
     */
    val segments = mutableListOf<Segment>()

    /** 处理一个事件帧；轮次结束时返回结束 kind。 */
    fun apply(type: String, data: JsonObject): String? {
        // Event types other than these five fall through, leave segments unchanged and return
        // null.
        when (type) {
            "text_delta" -> append(data.str("text").orEmpty(), thinking = false)
            "thinking_delta" -> append(data.str("text").orEmpty(), thinking = true)
            "tool_call" -> data["call"]?.jsonObject?.let { c ->
                segments += Segment.Tool(ToolCall(c.str("id").orEmpty(), c.str("name").orEmpty(), c.str("arguments").orEmpty()))
            }
            "tool_result" -> {
                // Matches the most recent Tool with that id; a result whose callId is missing or
                // unknown gives -1 and is dropped.
                val i = segments.indexOfLast { it is Segment.Tool && it.call.id == data.str("callId") }
                // Replaces the segment with a copy that carries the result, which is what makes a
                // blank result mean "not yet returned".
                if (i >= 0) segments[i] = Segment.Tool((segments[i] as Segment.Tool).call.copy(result = data.str("result").orEmpty()))
            }
            "turn_end" -> {
                // A turn_end without a kind counts as completed and adds no notice.
                val kind = data.str("kind") ?: DshTurnEndKinds.COMPLETED
                end(kind, data.str("error"))
                // Returning the kind is how streamCollector learns that the turn closed.
                return kind
            }
        }
        return null
    }

    private fun append(delta: String, thinking: Boolean) {
        // A delta joins the last segment only when that segment has the same kind. Text "Hel" then
        // "lo" gives one Text("Hello"), but text, thinking, text gives three segments.
        val last = segments.lastOrNull()
        when {
            !thinking && last is Segment.Text -> segments[segments.lastIndex] = Segment.Text(last.text + delta)
            thinking && last is Segment.Thinking -> segments[segments.lastIndex] = Segment.Thinking(last.text + delta)
            else -> segments += if (thinking) Segment.Thinking(delta) else Segment.Text(delta)
        }
    }

    /** kind 为 null 表示没收到 turn_end（连接中断）。completed 不加提示。 */
    fun end(kind: String?, error: String?) {
        // Unknown kinds still get a notice, with the raw kind appended.
        val text = when (kind) {
            DshTurnEndKinds.COMPLETED -> return
            DshTurnEndKinds.ERROR -> "出错了：${error ?: "未知错误"}"
            DshTurnEndKinds.INTERRUPTED -> "回复被中断"
            DshTurnEndKinds.BLOCKED -> "回复被拦截"
            DshTurnEndKinds.MAX_TOKENS -> "已达最大输出长度"
            DshTurnEndKinds.ABORTED -> "已停止"
            null -> "连接断开，回复未完成"
            else -> "回复结束：$kind"
        }
        // Appended last, so the notice shows after every text and tool segment.
        segments += Segment.Notice(text)
    }
}

/**
 * 一轮对话：插入助手消息，经 [runStreamBody] 收取回复，边收边存，结束后写入最终状态。
 * 同时保存 runtime 推来的 todo、子代理运行与待答提问，供界面显示。
 */
internal class ChatStreamingController(
    val dao: ChatDao,
    private val rpc: DshRpcClient,
    /** 当前模型的来源，决定图片附件能否以内容块发送。 */
    val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    val json = Json
    /**
     * Non-null while a reply streams; ChatViewModel.abort does nothing while it is null.
     */
    val streaming = MutableStateFlow<StreamingState?>(null)
    val todos = MutableStateFlow<List<TodoItemView>?>(null)
    /**
     * Emptied at the start of every run and updated per run id afterwards.
     */
    val subagents = MutableStateFlow<List<SubagentRun>>(emptyList())
    /**
     * Set when a question tool call arrives; cleared by answering or cancelling, and always at the
     * end of runStream.
     */
    val pendingQuestion = MutableStateFlow<PendingQuestion?>(null)

    /** 最终结果写入后，结束流式状态。 */
    suspend fun flushPending() {
        // Clearing the snapshot ends what the UI shows as streaming and turns abort into a no-op.
        streaming.value = null
    }

    /**
     * Returns the launched Job; cancelling it still runs the finally block below.
     */
    fun runStream(roomSessionId: Long, dshSessionId: String, promptText: String, attachments: List<PendingAttachment>) = scope.launch {
        // The row id returned here ties every later write and every StreamingState of this run to
        // one message.
        val assistantId = dao.insertMessage(
            MessageEntity(sessionId = roomSessionId, role = "assistant", text = "", segmentsJson = null,
                status = MessageStatus.STREAMING, createdAt = System.currentTimeMillis()),
        )
        // These holders are shared with runStreamBody; the finally block reads whatever they hold
        // after it returns or throws.
        val errorMsg = Ref.ObjectRef<String?>()
        val endKind = Ref.ObjectRef<String?>()
        val state = Ref.ObjectRef<StreamingState?>()
        // state must be set before any event is collected, since streamCollector dereferences it
        // with !!.
        state.element = StreamingState(roomSessionId, assistantId, emptyList())
        streaming.value = state.element
        todos.value = null
        subagents.value = emptyList()
        val builder = TurnSegmentBuilder()
        // persistRun 要求非空状态：流式中途的写入（null）记为 STREAMING。
        val persist: suspend (StreamingState, MessageStatus?) -> Unit = { st, status ->
            persistRun(this@ChatStreamingController, assistantId, roomSessionId, st, status ?: MessageStatus.STREAMING)
        }
        try {
            // A fresh LinkedHashSet and LongRef per run: the set of seen event types starts empty,
            // and lastPersist at 0 makes the first event persist at once.
            runStreamBody(promptText, attachments, rpc, this@ChatStreamingController, roomSessionId, dshSessionId,
                errorMsg, endKind, LinkedHashSet(), builder, state, Ref.LongRef(), persist)
        } finally {
            // NonCancellable lets the final suspend writes finish even after cancellation, for
            // example when connectionStateCollector cancels on disconnect.
            withContext(NonCancellable) {
                // With no turn_end, closing the builder adds an error notice when errorMsg is set,
                // otherwise the connection-lost notice.
                if (endKind.element == null) {
                    builder.end(if (errorMsg.element != null) DshTurnEndKinds.ERROR else null, errorMsg.element)
                }
                // ERROR only for a recorded error message or an ERROR turn end; every other
                // ending, including aborts and dropped connections, is stored as DONE.
                val status = if (errorMsg.element != null || endKind.element == DshTurnEndKinds.ERROR) MessageStatus.ERROR else MessageStatus.DONE
                val final = StreamingState(roomSessionId, assistantId, builder.segments.toList())
                // A question from a finished or broken turn can no longer be answered, so it is
                // cleared before the final write.
                pendingQuestion.value = null
                persist(final, status)
                runStreamFlush(this@ChatStreamingController)
            }
        }
    }
}

/** 收取本会话的事件直到 turn_end；片段更新到 [state]，至多每秒写库一次。 */
internal suspend fun streamCollector(
    rpc: DshRpcClient,
    dshSessionId: String,
    endKind: Ref.ObjectRef<String?>,
    evTypes: LinkedHashSet<String>,
    builder: TurnSegmentBuilder,
    state: Ref.ObjectRef<StreamingState?>,
    controller: ChatStreamingController,
    lastPersist: Ref.LongRef,
    persist: suspend (StreamingState, MessageStatus?) -> Unit,
) {
    // Events of other runtime sessions are skipped. transformWhile emits turn_end itself and then
    // stops, so the closing frame still reaches the builder.
    rpc.events.filter { it.sessionId == dshSessionId }
        .transformWhile { emit(it); it.type != "turn_end" }
        .collect { ev ->
            evTypes += ev.type
            when (ev.type) {
                "todo" -> controller.todos.value = ev.data["items"]?.jsonArray?.map {
                    val o = it.jsonObject
                    TodoItemView(o.str("id").orEmpty(), o.str("text").orEmpty(), o.str("status").orEmpty())
                }
                "subagent" -> ev.data["run"]?.jsonObject?.let { o ->
                    val run = SubagentRun(o.str("id").orEmpty(), o.str("name").orEmpty(), o.str("status").orEmpty(), o.str("summary"))
                    val runs = controller.subagents.value
                    // A run with the same id is replaced in place and keeps its position; a new id
                    // is appended.
                    controller.subagents.value = if (runs.any { it.id == run.id }) runs.map { if (it.id == run.id) run else it } else runs + run
                }
                else -> {
                    // Only turn_end returns a kind, so endKind is set exactly when the turn
                    // closes.
                    builder.apply(ev.type, ev.data)?.let { endKind.element = it }
                    // When the tool_call carried a call object, that call is now the last segment.
                    val call = (builder.segments.lastOrNull() as? Segment.Tool)?.call
                    if (ev.type == "tool_call" && call != null && call.name in QuestionToolNames) {
                        controller.pendingQuestion.value = PendingQuestion(dshSessionId, call.id)
                    }
                    // Each snapshot gets a copied list, so the StateFlow sees a new value and
                    // later builder changes don't leak into it.
                    val s = StreamingState(state.element!!.sessionId, state.element!!.messageId, builder.segments.toList())
                    state.element = s
                    controller.streaming.value = s
                    val now = System.currentTimeMillis()
                    // After a write at 5000 ms, events at 5400 and 5900 only update the UI and the
                    // one at 6000 is written. Anything newer is covered by the final write in
                    // runStream.
                    if (now - lastPersist.element >= 1000L) {
                        lastPersist.element = now
                        persist(s, null)
                    }
                }
            }
        }
}

/** 连接断开时停止收取，回复按未完成处理。 */
internal fun connectionStateCollector(job: Job) = FlowCollector<ConnState> {
    // Other connection states are ignored; only DISCONNECTED cancels the job.
    if (it == ConnState.DISCONNECTED) job.cancel()
}

/** 当前模型接受图片且带有图片附件时，生成 text + image 内容块；否则返回 null，改发纯文本。 */
internal suspend fun buildContentBlocks(
    promptText: String,
    attachments: List<PendingAttachment>,
    rpc: DshRpcClient,
    settings: SettingsRepository,
): JsonArray? {
    // Only attachments whose mime starts with image/ become image blocks.
    val images = attachments.filter { it.mime.startsWith("image/") }
    if (images.isEmpty()) return null
    // Looks up the provider and model chosen in settings in the runtime's provider list; an
    // unknown provider or model gives null.
    val model = rpc.listProviders()[settings.llmProvider.first()]?.models
        ?.firstOrNull { it.id == settings.llmModel.first() }
    // Without "image" among the model's inputs, the caller sends plain text and every attachment
    // goes by path.
    if (model == null || "image" !in model.input) return null
    return buildJsonArray {
        // The text block lists the non-image attachments by path, in the same way
        // buildMessageWithAttachments does.
        addJsonObject { put("type", "text"); put("text", buildMessageWithAttachments(promptText, attachments - images)) }
        images.forEach { a ->
            addJsonObject {
                put("type", "image")
                put("mimeType", a.mime)
                // Each image file is read fully into memory and encoded without line breaks.
                put("data", Base64.encodeToString(File(a.path).readBytes(), Base64.NO_WRAP))
            }
        }
    }
}

/** 附件以路径列在文本末尾，由 runtime 自行读取。 */
internal fun buildMessageWithAttachments(promptText: String, attachments: List<PendingAttachment>): String =
    if (attachments.isEmpty()) promptText
    else promptText + attachments.joinToString("\n", "\n\n附件：\n") { "- ${it.name}: ${it.path}" }

/**
 * Puts the message first and the code in full-width parentheses after it.
 */
internal fun describePromptError(error: DshError): String = "出错了：${error.message}（${error.code}）"
