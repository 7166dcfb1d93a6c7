/*
 * Holds the chat screen's state. currentId selects which Room session and message flows the UI
 * sees, and send writes the user message, obtains a runtime session on first use and starts a
 * ChatStreamingController run. Picked attachments are copied into the cache directory and held
 * until the next send clears them. Abort, question answers and settings changes are forwarded to
 * the runtime client, the DAO or the settings repository, each launched in viewModelScope.
 */
package com.torsalio.academy.ui.chat

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.data.chat.MessageStatus
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.data.model.ProviderProfile
import com.torsalio.academy.data.settings.FeatureModelRoute
import com.torsalio.academy.rpc.ConnState
import com.torsalio.academy.rpc.DshParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import java.io.File

/**
 * 聊天页的状态：会话与消息来自 Room，回复经 [ChatStreamingController] 从 runtime 流式收取。
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<MeowAcademyApp>()
    val settings = app.settingsRepository
    private val rpc = app.rpc
    private val dao = app.database.chatDao()
    /**
     * Shares viewModelScope, so clearing the view model also cancels a running stream.
     */
    internal val controller = ChatStreamingController(dao, rpc, settings, viewModelScope)

    val currentId = MutableStateFlow<Long?>(null)
    val sessions = dao.sessions()
    /**
     * flatMapLatest drops the previous session's flow whenever currentId changes. A null id gives
     * a null session and an empty message list.
     */
    val currentSession = currentId.flatMapLatest { id -> if (id == null) flowOf(null) else dao.session(id) }
    val messages = currentId.flatMapLatest { id -> if (id == null) flowOf(emptyList()) else dao.messages(id) }
    val isStreaming = StreamingPresenceFlow(controller.streaming)
    val attachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    val presets = app.personaCatalog.presets
    val personas = app.personaCatalog.personas
    /**
     * Empty until refreshProviders has completed once.
     */
    val providers = MutableStateFlow<Map<String, ProviderProfile>>(emptyMap())

    init {
        viewModelScope.launch {
            // 启动时打开最近的会话。
            if (currentId.value == null) currentId.value = sessions.first().firstOrNull()?.id
            // Suspends until the runtime reports CONNECTED before loading personas and providers.
            rpc.state.first { it == ConnState.CONNECTED }
            app.personaCatalog.refresh()
            refreshProviders()
        }
    }

    /** 读取 provider 列表：连上后一次，之后仪表盘每次打开时再读。 */
    fun refreshProviders() { viewModelScope.launch { providers.value = rpc.listProviders() } }

    fun selectSession(id: Long) { currentId.value = id }

    fun newSession() { viewModelScope.launch { createSession() } }

    private suspend fun createSession(): Long {
        // A new session takes its defaults from the current settings; an empty default persona id
        // is stored as null, and dshSessionId stays null until the first send.
        val id = dao.insertSession(
            SessionEntity(title = "新会话", dshSessionId = null, workspacePath = settings.workspacePath.first(),
                presetId = settings.defaultPreset.first(), personaId = settings.defaultPersonaId.first().ifEmpty { null },
                personaEnabled = settings.personaEnabled.first(), memoryEnabled = settings.memoryEnabled.first(),
                goal = null, updatedAt = System.currentTimeMillis()),
        )
        currentId.value = id
        return id
    }

    fun send(text: String) {
        // The attachments are taken and cleared before launching, so the input empties at once and
        // a second send won't resend them.
        val files = attachments.value
        attachments.value = emptyList()
        viewModelScope.launch {
            // Sending with no session selected creates one first.
            val id = currentId.value ?: createSession()
            var s = dao.getSession(id) ?: return@launch
            // The placeholder title is replaced by the first 20 characters of the first message.
            if (s.title == "新会话") s = s.copy(title = text.take(20))
            // The user row keeps the attachment paths appended to its text, while runStream
            // receives the text and the files separately.
            dao.insertMessage(MessageEntity(sessionId = id, role = "user", text = buildMessageWithAttachments(text, files),
                segmentsJson = null, status = MessageStatus.DONE, createdAt = System.currentTimeMillis()))
            // The runtime session is created on the first send and reused afterwards.
            val dsh = s.dshSessionId ?: rpc.newSession(s.workspacePath)
            // Saved even when dsh is null, so the new title and updatedAt persist and the next
            // send tries again to create the runtime session.
            dao.updateSession(s.copy(dshSessionId = dsh, updatedAt = System.currentTimeMillis()))
            if (dsh == null) {
                // With no runtime session, an ERROR assistant row holding only a notice segment is
                // stored and no stream starts.
                val notice = segmentsToJson(listOf(Segment.Notice("运行时未就绪，无法创建会话喵…"))).toString()
                dao.insertMessage(MessageEntity(sessionId = id, role = "assistant", text = "", segmentsJson = notice,
                    status = MessageStatus.ERROR, createdAt = System.currentTimeMillis()))
            } else {
                controller.runStream(id, dsh, text, files)
            }
        }
    }

    fun abort() {
        // Targets the runtime session of the room session whose reply is streaming.
        val s = controller.streaming.value ?: return
        viewModelScope.launch { dao.getSession(s.sessionId)?.dshSessionId?.let { rpc.abort(it) } }
    }

    fun answerQuestion(toolCallId: String, answers: List<DshParams.QuestionAnswer>) = question { rpc.answerQuestion(it, toolCallId, answers) }

    fun cancelQuestion(toolCallId: String) = question { rpc.cancelQuestion(it, toolCallId) }

    private fun question(send: suspend (String) -> Boolean) {
        // Requires a pending question. It is cleared before the call, so a second tap finds
        // nothing and sends nothing.
        val dsh = controller.pendingQuestion.value?.sessionId ?: return
        controller.pendingQuestion.value = null
        viewModelScope.launch { send(dsh) }
    }

    fun addAttachment(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val resolver = app.contentResolver
            // The cache file is named after the URI's last path segment. Two attachments with the
            // same name share one file, and the later copy overwrites the earlier one.
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            val file = File(app.cacheDir, "attachments/$name").apply { parentFile?.mkdirs() }
            // If the resolver can't open the URI, nothing is added.
            resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return@launch
            attachments.value += PendingAttachment(name, file.absolutePath, resolver.getType(uri) ?: "application/octet-stream")
        }
    }

    /**
     * Removes the first equal entry; the cached file stays on disk.
     */
    fun removeAttachment(a: PendingAttachment) { attachments.value -= a }

    fun renameSession(sessionId: Long, title: String) { viewModelScope.launch { dao.renameSession(sessionId, title) } }

    fun deleteSession(session: SessionEntity) = deleteSessions(listOf(session))

    fun deleteSessions(sessions: List<SessionEntity>) {
        viewModelScope.launch {
            sessions.forEach { dao.deleteSession(it.id) }
            // Deselects only when the current session was among those deleted.
            if (sessions.any { it.id == currentId.value }) currentId.value = null
        }
    }

    fun setSessionFilter(filter: String) { viewModelScope.launch { settings.setSessionFilter(filter) } }

    fun attachGoal(goal: String) { currentId.value?.let { viewModelScope.launch { dao.setGoal(it, goal) } } }

    fun setDashboardFeature(feature: DashboardFeature) { viewModelScope.launch { settings.setDashboardFeature(feature.name) } }

    fun setModel(provider: String, model: String) {
        viewModelScope.launch { settings.setLlmProvider(provider); settings.setLlmModel(model) }
    }

    fun setFeatureModel(featureId: String, route: FeatureModelRoute?) { viewModelScope.launch { settings.setFeatureModel(featureId, route) } }

    /** 工作区设置既改默认值，也改当前会话，使之立即生效。 */
    fun updateWorkspace(setDefault: suspend () -> Unit, change: (SessionEntity) -> SessionEntity) {
        viewModelScope.launch {
            // The default is written first; when no session is selected, only the default changes.
            setDefault()
            currentId.value?.let { dao.getSession(it) }?.let { dao.updateSession(change(it)) }
        }
    }

    fun setting(write: suspend () -> Unit) { viewModelScope.launch { write() } }
}
