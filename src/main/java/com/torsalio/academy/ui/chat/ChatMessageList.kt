/*
 * Renders the chat transcript as a reversed LazyColumn anchored to the bottom, with the
 * in-progress streaming message first and stored messages after it, newest first, or shows a
 * placeholder when both are absent. Whether the list sits at the bottom drives three behaviours:
 * the streaming item shows live segments or a frozen snapshot, a jump-to-bottom button appears,
 * and collapse compensation is switched through composition locals. Question tool calls are
 * narrowed to the current session, and only the newest unanswered one is passed to the items. A
 * pointer modifier on the outer column turns a rightward horizontal swipe, measured in window
 * coordinates, into a dashboard open.
 */
package com.torsalio.academy.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.rpc.DshParams
import com.torsalio.academy.ui.components.EmptyState
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.sequences.lastOrNull
import kotlin.sequences.sequence
import kotlin.text.isBlank

/**
 * listState comes from the caller, so the caller and the jump-to-bottom button share one scroll
 * position. dshSessionIdOf is used only to test whether pendingQuestion belongs to the current
 * conversation.
 */
@Composable
fun ChatMessageList(
    modifier: Modifier = Modifier,
    messages: List<MessageEntity>,
    streaming: StreamingState?,
    currentId: Long?,
    pendingQuestion: PendingQuestion?,
    dshSessionIdOf: (Long?) -> String?,
    onAnswerQuestion: (toolCallId: String, answers: List<DshParams.QuestionAnswer>) -> Unit,
    onCancelQuestion: (toolCallId: String) -> Unit,
    todos: List<TodoItemView>?,
    subagentRuns: List<SubagentRun>,
    onOpenDashboard: () -> Unit,
    listState: LazyListState,
) {
    val scope = rememberCoroutineScope()
    // reverseLayout 下：第一个条目且没有滚动偏移即为停在底部（最新内容）
    val isAtBottom by remember(listState) {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every
        // scrolled pixel. For example, an offset change from 0 to 37 inside item 0 turns it false.
        derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }
    }

    // 将 streaming?.segments 存入 StreamingSegmentsSnapshot，按 messageId 固定对象引用；
    // 不在底部时显示这份快照。
    val snapshotHolder = remember(streaming?.messageId) {
        // Keyed on messageId, so a new streaming message gets a fresh holder seeded with its
        // current segments instead of inheriting the previous message's snapshot.
        StreamingSegmentsSnapshot().also { it.segments = streaming?.segments }
    }
    // 在底部时把最新的 segments 同步到 snapshotHolder；离开底部后显示停在最后一次同步的内容
    if (isAtBottom && streaming != null) {
        // This write happens during composition. The holder is a plain field, not state, so
        // writing it triggers no further recomposition.
        snapshotHolder.segments = streaming.segments
    }
    val displayedStreamingSegments: List<Segment>? =
        if (isAtBottom) streaming?.segments else snapshotHolder.segments

    /**
     * 最新一个尚未作答（result 为空）的 question 工具调用的 callId。
     */
    val latestQuestionCallId = remember(messages, streaming, currentId) {
        // The sequence walks persisted segments in list order and then the streaming segments, and
        // lastOrNull keeps the final match. With unanswered calls b and c, in that order, the
        // result is c. With none, the result is null. Every message's segmentsJson is reparsed
        // whenever a remember key changes.
        sequence {
            messages.forEach { msg ->
                msg.segmentsJson.parseSegments()?.forEach { seg ->
                    if (seg is Segment.Tool && seg.call.name in QuestionToolNames && seg.call.result.isBlank()) {
                        yield(seg.call.id)
                    }
                }
            }
            // Streaming segments are yielded last, so a question still being streamed takes
            // precedence over unanswered ones in stored messages.
            streaming?.segments?.forEach { seg ->
                if (seg is Segment.Tool && seg.call.name in QuestionToolNames && seg.call.result.isBlank()) {
                    yield(seg.call.id)
                }
            }
        }.lastOrNull()
    }

    // pendingQuestion 没有 sessionId，或 sessionId 属于当前会话时，才交给列表显示。
    val pendingQuestionForSession = pendingQuestion?.let { pq ->
        if (pq.sessionId != null && pq.sessionId != dshSessionIdOf(currentId)) null else pq
    }

    // 滚动容器左上角的窗口坐标，供 pointerInput 里读取最新值。
    var columnTopLeft by remember { mutableStateOf(Offset.Zero) }
    // The lambda reads the delegated state each time it is called, so the long-lived pointer
    // coroutine sees the column's latest position.
    val pointerCurrentColumnTopLeft = { columnTopLeft }

    // key 用 Unit：坐标通过 lambda 读取最新值，消息流更新不会让 pointerInput 重建。
    Column(
        modifier = modifier
            .swipeToOpenDashboard(onOpenDashboard, pointerCurrentColumnTopLeft)
            .onGloballyPositioned { coords ->
                columnTopLeft = coords.boundsInWindow().topLeft
            },
    ) {
        // 使用 Box 叠放滚动列表、滚动到底部的浮动按钮和状态栏
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder needs both conditions to hold. A streaming reply with no stored
            // messages still shows the list.
            if (messages.isEmpty() && streaming == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(
                        icon = Icons.Outlined.AutoAwesome,
                        title = "聊点什么吧～",
                        subtitle = "左上角管理会话 · 右上角新建",
                    )
                }
            } else {
                // These locals reach every item below without changing the item function
                // signatures.
                CompositionLocalProvider(
                    LocalChatAtBottom provides isAtBottom,
                    LocalChatListState provides listState,
                    // 流式输出期间停在底部时不做折叠补偿，其余情况都补偿。
                    LocalChatCollapseCompensation provides (!isAtBottom || streaming == null),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // 过滤出不是正在流式输出的消息
                        val listMessages = messages.filterNot { streaming != null && it.id == streaming.messageId }

                        // With reverseLayout, the first item emitted is drawn at the bottom, so
                        // the streaming message takes index 0. It is also removed from
                        // listMessages, so it is neither shown twice nor given a duplicate key.
                        if (streaming != null) {
                            // The string key stays separate from the Long id keys of stored items,
                            // and it changes when a new message starts streaming.
                            item(key = "streaming-${streaming.messageId}") {
                                ChatMessageListStreamingItem(
                                    displayedStreamingSegments = displayedStreamingSegments,
                                    streaming = streaming,
                                    pendingQuestionForSession = pendingQuestionForSession,
                                    latestQuestionCallId = latestQuestionCallId,
                                    onAnswerQuestion = onAnswerQuestion,
                                    onCancelQuestion = onCancelQuestion,
                                )
                            }
                        }

                        // asReversed puts the newest stored message right after the streaming
                        // item. Keys are message ids, so two messages sharing an id would make
                        // LazyColumn throw.
                        items(listMessages.asReversed(), key = { it.id }) { msg ->
                            ChatMessageListItem(
                                item = msg,
                                pendingQuestionForSession = pendingQuestionForSession,
                                latestQuestionCallId = latestQuestionCallId,
                                onAnswerQuestion = onAnswerQuestion,
                                onCancelQuestion = onCancelQuestion,
                            )
                        }
                    }
                }
            }

            // 滚动到底部悬浮按钮
            if (!isAtBottom) {
                // scrollToItem suspends, so it runs in the composition-scoped coroutine scope.
                // Index 0 is the bottom because the layout is reversed, and the jump is not
                // animated.
                SmallFloatingActionButton(
                    onClick = { scope.launch { listState.scrollToItem(0) } },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                ) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "滚动到底部",
                    )
                }
            }

            // 状态栏（todo/sub-agent）叠加在滚动内容之上。
            ChatStatusBar(
                todos = todos,
                subagentRuns = subagentRuns,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

/**
 * Events are only observed, never consumed, so the list still scrolls normally while a swipe is
 * being judged.
 */
private fun Modifier.swipeToOpenDashboard(
    onOpenDashboard: () -> Unit,
    columnTopLeft: () -> Offset,
): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // With requireUnconsumed set to false, the gesture starts even if a child has already
        // consumed the press.
        val down = awaitFirstDown(requireUnconsumed = false)
        // The start point is fixed in window coordinates, using the column's position at the
        // moment of the press.
        val startInWindow = columnTopLeft() + down.position
        var lastPosition = down.position
        do {
            val event = awaitPointerEvent()
            // The loop ends when the tracked pointer is lifted, or when it disappears from an
            // event, in which case its last known position is used.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            lastPosition = change.position
        } while (change.pressed)
        // 用窗口坐标计算位移，手势期间容器自身移动也不影响判定
        val drag = (columnTopLeft() + lastPosition) - startInWindow
        // The swipe has to move right past touch slop and be more horizontal than vertical. If
        // touch slop were 8 px, a drag of (40, 10) opens the dashboard, (-40, 5) does not because
        // it goes left, and (20, 30) does not because it is mostly vertical.
        if (drag.x > viewConfiguration.touchSlop && abs(drag.x) > abs(drag.y)) {
            onOpenDashboard()
        }
    }
}

/**
 * A plain mutable holder rather than Compose state, so reads and writes of segments are invisible
 * to recomposition.
 */
private class StreamingSegmentsSnapshot {
    var segments: List<Segment>? = null
}
