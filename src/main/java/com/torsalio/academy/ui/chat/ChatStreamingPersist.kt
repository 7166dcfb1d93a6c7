/*
 * Writes a streamed assistant reply to the database: it clears the message text and sets its
 * status, stores the segments as a JSON array string, and then touches the owning session.
 */
package com.torsalio.academy.ui.chat

import com.torsalio.academy.data.chat.MessageStatus
import kotlinx.serialization.json.JsonArray

/**
 * ChatStreamingController 内部——将 [StreamingState.segments] 序列化为 JSON 后
 * 写入 Room 的 segments_json 列，并刷新会话。
 */
internal suspend fun persistRun(
    controller: ChatStreamingController,
    assistantId: Long,
    roomSessionId: Long,
    state: StreamingState,
    status: MessageStatus,
) {
    // The text is blanked because the reply's content is kept in the segments JSON written next.
    controller.dao.updateMessageContent(assistantId, text = "", status = status)
    controller.dao.updateMessageSegments(
        assistantId,
        controller.json.encodeToString(JsonArray.serializer(), segmentsToJson(state.segments)),
    )
    controller.dao.touchSession(roomSessionId)
}
