package com.torsalio.academy.ui.chat

/**
 * ChatStreamingController.runStream 中的 flush 步骤。
 */
internal suspend fun runStreamFlush(controller: ChatStreamingController) {
    // Only forwards to the controller's flushPending; nothing else happens here.
    controller.flushPending()
}
