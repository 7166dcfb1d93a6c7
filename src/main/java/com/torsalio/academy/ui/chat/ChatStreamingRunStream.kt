/*
 * Runs one chat turn inside its own coroutine scope. It launches an event collector that shares
 * the builder, state, persistence callback and Ref holders with the caller, then a watcher on the
 * RPC connection state, and only then sends the prompt. Outcomes go back through the Ref holders,
 * so the caller reads errorMsg and endKind after this returns.
 */
package com.torsalio.academy.ui.chat

import com.torsalio.academy.data.chat.MessageStatus
import com.torsalio.academy.rpc.DshRpcClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * ChatStreamingController.runStream 的后台执行体抽离。
 *
 * 先启动事件收集与连接状态监视，再发送 prompt；prompt 出错时取消收集，否则等待收集结束。
 */
internal suspend fun runStreamBody(
    promptText: String,
    attachments: List<PendingAttachment>,
    rpc: DshRpcClient,
    controller: ChatStreamingController,
    roomSessionId: Long,
    dshSessionId: String,
    errorMsg: Ref.ObjectRef<String?>,
    endKind: Ref.ObjectRef<String?>,
    evTypes: LinkedHashSet<String>,
    builder: TurnSegmentBuilder,
    state: Ref.ObjectRef<StreamingState?>,
    lastPersist: Ref.LongRef,
    persist: suspend (StreamingState, MessageStatus?) -> Unit,
) = coroutineScope {
    // This job is the one the success path waits on. Its completion ends the turn.
    val collectorJob: Job = launch {
        streamCollector(
            rpc = rpc,
            dshSessionId = dshSessionId,
            endKind = endKind,
            evTypes = evTypes,
            builder = builder,
            state = state,
            controller = controller,
            lastPersist = lastPersist,
            persist = persist,
        )
    }

    // The watcher is given collectorJob so that connection changes can act on it. The watcher is
    // never joined, only cancelled at the end.
    val watcherJob = launch { rpc.state.collect(connectionStateCollector(collectorJob)) }

    val contentBlocks = buildContentBlocks(promptText, attachments, rpc, controller.settings)
    // If the session row is missing, every per-session option sent with the prompt is null.
    val sessionRow = controller.dao.getSession(roomSessionId)
    val presetId = sessionRow?.presetId
    val workspacePath = sessionRow?.workspacePath
    val personaId = sessionRow?.personaId
    val personaEnabled = sessionRow?.personaEnabled
    val memoryEnabled = sessionRow?.memoryEnabled
    // A null block list selects the plain-message prompt, with the attachments folded into the
    // text.
    val promptResponse = if (contentBlocks != null) {
        rpc.prompt(
            dshSessionId = dshSessionId,
            contentBlocks = contentBlocks,
            presetId = presetId,
            workspacePath = workspacePath,
            personaId = personaId,
            personaEnabled = personaEnabled,
            memoryEnabled = memoryEnabled,
            timeoutMs = 15000L,
        )
    } else {
        rpc.prompt(
            dshSessionId = dshSessionId,
            message = buildMessageWithAttachments(promptText, attachments),
            presetId = presetId,
            workspacePath = workspacePath,
            personaId = personaId,
            personaEnabled = personaEnabled,
            memoryEnabled = memoryEnabled,
            timeoutMs = 15000L,
        )
    }
    val promptError = promptResponse?.error
    // A missing response and an error field each become a message. errorMsg stays null only when
    // both are absent, and that choice drives the branch below.
    errorMsg.element = if (promptResponse == null) {
        "prompt 无响应（运行时未就绪或断连）喵…"
    } else if (promptError != null) {
        describePromptError(promptError)
    } else {
        null
    }
    // On error the collector is cancelled rather than awaited. On success this suspends until
    // collection ends on its own.
    if (errorMsg.element != null) collectorJob.cancel() else collectorJob.join()
    // The watcher is cancelled in both cases, so coroutineScope can return once both children are
    // finished.
    watcherJob.cancel()
}
