package com.torsalio.academy.ui.chat

import com.torsalio.academy.rpc.DshTurnEndKinds
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** 一次工具调用；result 为空表示尚未返回。 */
@Serializable
data class ToolCall(val id: String, val name: String, val arguments: String = "", val result: String = "")

/** 助手消息的组成片段，按到达顺序存入 segments_json。 */
@Serializable
sealed interface Segment {
    @Serializable @SerialName("text") data class Text(val text: String) : Segment
    @Serializable @SerialName("thinking") data class Thinking(val text: String) : Segment
    @Serializable @SerialName("tool") data class Tool(val call: ToolCall) : Segment
    /** 非正常结束等提示，显示在消息末尾。 */
    @Serializable @SerialName("notice") data class Notice(val text: String) : Segment
}

private val segmentJson = Json { ignoreUnknownKeys = true }
private val segmentListSerializer = ListSerializer(Segment.serializer())

fun segmentsToJson(segments: List<Segment>): JsonArray =
    segmentJson.encodeToJsonElement(segmentListSerializer, segments).jsonArray

/** null、空串或损坏的 JSON 都得到 null。 */
fun String?.parseSegments(): List<Segment>? =
    if (isNullOrBlank()) null else runCatching { segmentJson.decodeFromString(segmentListSerializer, this) }.getOrNull()

/** 正在流式输出的助手消息。 */
data class StreamingState(val sessionId: Long, val messageId: Long, val segments: List<Segment>)

val QuestionToolNames = setOf("ask_question", "question")

/** 等待用户作答的提问；sessionId 是 dsh 会话 id。 */
data class PendingQuestion(val sessionId: String?, val toolCallId: String)

data class TodoItemView(val id: String, val text: String, val status: String)

data class SubagentRun(val id: String, val name: String, val status: String, val summary: String?)

/** 输入框里待发送的附件，已复制到应用缓存目录。 */
data class PendingAttachment(val name: String, val path: String, val mime: String)

/** 只有最新一个未作答、且当前会话确有等待中的提问时，该提问才可作答。 */
internal fun questionActive(call: ToolCall, pending: PendingQuestion?, latestQuestionCallId: String?) =
    pending != null && call.id == latestQuestionCallId && call.result.isBlank()

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content

/**
 * 把一轮对话的事件拼成片段：相邻的文本增量合并，工具结果写回对应调用，轮次结束时按 kind 追加提示。
 */
internal class TurnSegmentBuilder {
    val segments = mutableListOf<Segment>()

    /** 处理一个事件帧；轮次结束时返回结束 kind。 */
    fun apply(type: String, data: JsonObject): String? {
        when (type) {
            "text_delta" -> append(data.str("text").orEmpty(), thinking = false)
            "thinking_delta" -> append(data.str("text").orEmpty(), thinking = true)
            "tool_call" -> data["call"]?.jsonObject?.let { c ->
                segments += Segment.Tool(ToolCall(c.str("id").orEmpty(), c.str("name").orEmpty(), c.str("arguments").orEmpty()))
            }
            "tool_result" -> {
                val i = segments.indexOfLast { it is Segment.Tool && it.call.id == data.str("callId") }
                if (i >= 0) segments[i] = Segment.Tool((segments[i] as Segment.Tool).call.copy(result = data.str("result").orEmpty()))
            }
            "turn_end" -> {
                val kind = data.str("kind") ?: DshTurnEndKinds.COMPLETED
                end(kind, data.str("error"))
                return kind
            }
        }
        return null
    }

    private fun append(delta: String, thinking: Boolean) {
        val last = segments.lastOrNull()
        when {
            !thinking && last is Segment.Text -> segments[segments.lastIndex] = Segment.Text(last.text + delta)
            thinking && last is Segment.Thinking -> segments[segments.lastIndex] = Segment.Thinking(last.text + delta)
            else -> segments += if (thinking) Segment.Thinking(delta) else Segment.Text(delta)
        }
    }

    /** kind 为 null 表示没收到 turn_end（连接中断）。completed 不加提示。 */
    fun end(kind: String?, error: String?) {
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
        segments += Segment.Notice(text)
    }
}
