package com.torsalio.academy.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.rpc.DshParams
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 列表是否停在底部（最新内容）。 */
val LocalChatAtBottom = compositionLocalOf { true }
val LocalChatListState = compositionLocalOf<LazyListState?> { null }
/** 条目折叠时是否需要补偿滚动位置。 */
val LocalChatCollapseCompensation = compositionLocalOf { true }

private typealias AnswerFn = (String, List<DshParams.QuestionAnswer>) -> Unit

@Composable
internal fun ChatMessageListStreamingItem(
    displayedStreamingSegments: List<Segment>?,
    streaming: StreamingState,
    pendingQuestionForSession: PendingQuestion?,
    latestQuestionCallId: String?,
    onAnswerQuestion: AnswerFn,
    onCancelQuestion: (String) -> Unit,
) {
    val segments = displayedStreamingSegments ?: streaming.segments
    Column(Modifier.fillMaxWidth()) {
        if (segments.isEmpty()) Text("思考中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        SegmentsView(segments, true, pendingQuestionForSession, latestQuestionCallId, onAnswerQuestion, onCancelQuestion)
    }
}

@Composable
internal fun ChatMessageListItem(
    item: MessageEntity,
    pendingQuestionForSession: PendingQuestion?,
    latestQuestionCallId: String?,
    onAnswerQuestion: AnswerFn,
    onCancelQuestion: (String) -> Unit,
) {
    if (item.role == "user") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Surface(Modifier.padding(start = 48.dp), MaterialTheme.shapes.large, MaterialTheme.colorScheme.primaryContainer) {
                MarkdownText(item.text, Modifier.padding(12.dp), textColor = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    } else {
        val segments = remember(item.segmentsJson) { item.segmentsJson.parseSegments().orEmpty() }
        Column(Modifier.fillMaxWidth()) {
            if (item.text.isNotBlank()) MarkdownText(item.text)
            SegmentsView(segments, false, pendingQuestionForSession, latestQuestionCallId, onAnswerQuestion, onCancelQuestion)
        }
    }
}

@Composable
private fun SegmentsView(
    segments: List<Segment>,
    streaming: Boolean,
    pending: PendingQuestion?,
    latestQuestionCallId: String?,
    onAnswer: AnswerFn,
    onCancel: (String) -> Unit,
) {
    segments.forEachIndexed { i, seg ->
        when (seg) {
            is Segment.Text -> MarkdownText(seg.text, streaming = streaming && i == segments.lastIndex)
            is Segment.Thinking -> Text(seg.text, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            is Segment.Notice -> Text(seg.text, color = MaterialTheme.colorScheme.error)
            is Segment.Tool -> if (seg.call.name in QuestionToolNames) {
                QuestionCard(seg.call, questionActive(seg.call, pending, latestQuestionCallId), onAnswer, onCancel)
            } else {
                ToolCard(seg.call)
            }
        }
    }
}

@Composable
private fun ToolCard(call: ToolCall) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text("工具：${call.name}", style = MaterialTheme.typography.labelLarge)
            Text(call.arguments.take(200), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            Text(call.result.ifBlank { "运行中…" }.take(500), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private class Question(val text: String, val options: List<String>, val multiple: Boolean)

private fun parseQuestions(arguments: String): List<Question> = runCatching {
    Json.parseToJsonElement(arguments).jsonObject["questions"]!!.jsonArray.map { q ->
        val o = q.jsonObject
        Question(o["question"]?.jsonPrimitive?.content.orEmpty(), o["options"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
            o["multiple"]?.jsonPrimitive?.boolean == true)
    }
}.getOrDefault(emptyList())

/** 提问工具调用：列出问题与选项；仅 [active] 时可选择并提交或取消。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuestionCard(call: ToolCall, active: Boolean, onAnswer: AnswerFn, onCancel: (String) -> Unit) {
    val questions = remember(call.arguments) { parseQuestions(call.arguments) }
    val picked = remember(call.id) { mutableStateMapOf<Int, List<String>>() }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            questions.forEachIndexed { i, q ->
                Text(q.text, style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    q.options.forEach { o ->
                        val now = picked[i].orEmpty()
                        FilterChip(o in now, {
                            picked[i] = if (!q.multiple) listOf(o) else if (o in now) now - o else now + o
                        }, { Text(o) }, enabled = active)
                    }
                }
            }
            if (active) {
                Row {
                    Button({ onAnswer(call.id, questions.indices.map { DshParams.QuestionAnswer(it, picked[it].orEmpty()) }) }) { Text("提交") }
                    TextButton({ onCancel(call.id) }) { Text("取消") }
                }
            } else if (call.result.isNotBlank()) {
                Text("回答：${call.result}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** runtime 推来的 todo 与子代理运行状态，浮在列表上方；都没有时不显示。 */
@Composable
internal fun ChatStatusBar(todos: List<TodoItemView>?, subagentRuns: List<SubagentRun>, modifier: Modifier) {
    if (todos.isNullOrEmpty() && subagentRuns.isEmpty()) return
    Surface(modifier.fillMaxWidth().padding(8.dp), MaterialTheme.shapes.medium, MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
        Column(Modifier.padding(8.dp)) {
            todos.orEmpty().forEach { t ->
                val mark = when (t.status) { "done" -> "✔"; "in_progress" -> "▶"; else -> "○" }
                Text("$mark ${t.text}", style = MaterialTheme.typography.bodySmall)
            }
            subagentRuns.forEach { r ->
                val state = when (r.status) { "running" -> "运行中"; "done" -> "完成"; else -> "出错" }
                Text("子代理 ${r.name}：$state${r.summary?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
