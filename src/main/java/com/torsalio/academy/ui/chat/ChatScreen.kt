package com.torsalio.academy.ui.chat

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DismissibleNavigationDrawer
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.data.model.PresetEntry
import com.torsalio.academy.data.settings.ChatBackground
import com.torsalio.academy.data.settings.parseChatBackground
import com.torsalio.academy.data.settings.resolveChatBgPresets
import com.torsalio.academy.rpc.DshParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 聊天页：顶栏、消息列表与输入栏，左侧会话抽屉，右侧仪表盘，背景在列表之后。
 * [bottomPad] 为导航栏仍需留出的高度，[imeZoom] 为键盘升起的比例（0..1），用于动态背景。
 */
@Composable
fun ChatScreen(bottomPad: Dp, imeZoom: Float) {
    // viewModel() returns the same instance across recompositions for the current
    // ViewModelStoreOwner, so the flows collected below keep their state.
    val vm: ChatViewModel = viewModel()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Kept as a MutableState holder rather than a delegated var so the same object can be passed
    // to ChatDetailTopBarContent and to the dashboard callbacks.
    val dashboardOpen = remember { mutableStateOf(false) }
    val currentId by vm.currentId.collectAsState()
    // Kept as a State object (not unwrapped with by) because ChatDetailTopBarContent receives the
    // holder itself, as it does defaultWorkspace and defaultPreset.
    val currentSession = vm.currentSession.collectAsState(null)
    val sessions by vm.sessions.collectAsState(emptyList())
    val messages by vm.messages.collectAsState(emptyList())
    // The controller's streaming state can belong to any session, so it is filtered by sessionId
    // == currentId before reaching the list.
    val streaming by vm.controller.streaming.collectAsState()
    val pendingQuestion by vm.controller.pendingQuestion.collectAsState()
    val todos by vm.controller.todos.collectAsState()
    val subagents by vm.controller.subagents.collectAsState()
    val defaultWorkspace = vm.settings.workspacePath.collectAsState("")
    val defaultPreset = vm.settings.defaultPreset.collectAsState("")
    // Stored as an enum name string and mapped to DashboardFeature further down.
    val feature by vm.settings.dashboardFeature.collectAsState("MODELS")
    val personas by vm.personas.collectAsState(emptyList())
    val listState = rememberLazyListState()
    // 发送后回到底部（index 0）：倒序的 keyed 列表在头部插入时会让原来的首项留在原位，
    // 新消息和流式回复落到屏幕外。回复开始流式输出后不再跟随。
    var followSend by remember { mutableStateOf(false) }
    // The keys restart the effect on each new message and when a stream starts. Trace: after send,
    // followSend is true and it scrolls to 0; the new message changes messages.size and it scrolls
    // again; once streaming becomes non-null it scrolls one last time and clears the flag, and the
    // restart with false does nothing.
    LaunchedEffect(followSend, messages.size, streaming?.messageId) {
        if (followSend) listState.scrollToItem(0)
        if (streaming != null) followSend = false
    }
    // 每次打开仪表盘都重新读取 provider，设置里新加的 provider 与模型随即可选。
    LaunchedEffect(dashboardOpen.value) { if (dashboardOpen.value) vm.refreshProviders() }
    // With no current session, the workspace falls back to the default workspace setting.
    val session = currentSession.value
    val workspace = session?.workspacePath ?: defaultWorkspace.value
    // personaEnabled is nullable, so only an explicit true shows a persona. The name comes from
    // the personas list, or falls back to the raw id when no persona has that id.
    val personaName = session?.takeIf { it.personaEnabled == true }?.personaId
        ?.let { id -> personas.firstOrNull { it.id == id }?.name ?: id }

    // Gestures are enabled only while open, so a swipe can close the drawer but cannot open it
    // from the closed state.
    DismissibleNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = { SessionsDrawer(vm, sessions, currentId, workspace, drawerState, scope) },
    ) {
        // Children draw in order: the background first, under everything, then the chat column,
        // then the scrim and the dashboard on top.
        Box(Modifier.fillMaxSize()) {
            ChatBackgroundLayer(vm, imeZoom)
            // imePadding lifts the column above the keyboard, and bottomPad then adds the space
            // the navigation bar still needs.
            Column(Modifier.fillMaxSize().imePadding().padding(bottom = bottomPad)) {
                ChatDetailTopBarContent(
                    currentId, session?.title, personaName, context, vm, scope, drawerState, dashboardOpen,
                    currentSession, defaultWorkspace, defaultPreset, vm.presets.collectAsState(emptyList()),
                )
                // weight(1f) lets the list take whatever height the top bar and input bar leave
                // over.
                ChatMessageList(
                    modifier = Modifier.weight(1f),
                    messages = messages,
                    streaming = streaming?.takeIf { it.sessionId == currentId },
                    currentId = currentId,
                    pendingQuestion = pendingQuestion,
                    dshSessionIdOf = { id -> sessions.firstOrNull { it.id == id }?.dshSessionId },
                    onAnswerQuestion = vm::answerQuestion,
                    onCancelQuestion = vm::cancelQuestion,
                    todos = todos,
                    subagentRuns = subagents,
                    onOpenDashboard = { dashboardOpen.value = true },
                    listState = listState,
                )
                // The callback only raises followSend; sending itself happens inside ChatInputBar.
                ChatInputBar(vm) { followSend = true }
            }
            // The dismissible drawer variant draws no scrim of its own, so this dims the chat at
            // 32% black while the drawer is open and closes it on tap.
            if (drawerState.isOpen) {
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))
                        .clickable { scope.launch { closeDrawerScrim(drawerState) } },
                )
            }
            // An unknown stored name falls back to MODELS; for example, "FOO" matches no entry and
            // becomes MODELS.
            DashboardDrawer(
                open = dashboardOpen.value,
                feature = DashboardFeature.entries.firstOrNull { it.name == feature } ?: DashboardFeature.MODELS,
                onFeatureChange = vm::setDashboardFeature,
                onClose = { dashboardOpen.value = false },
                modelPanel = { ModelPanel(vm) },
                filesPanel = { FilesPanel(workspace) },
                statsPanel = { StatsPanel(messages) },
                workspaceSettingsPanel = { WorkspaceSettingsPanel(vm, session) },
            )
        }
    }
}

/** 设置里的聊天背景：图片文件或预设色；开启动态背景时随键盘升起略微放大。 */
@Composable
private fun ChatBackgroundLayer(vm: ChatViewModel, imeZoom: Float) {
    // The app's theme config supplies the preset list that the stored background string is
    // resolved against.
    val app = LocalContext.current.applicationContext as MeowAcademyApp
    val raw by vm.settings.chatBackground.collectAsState("none")
    val dynamic by vm.settings.backgroundDynamicEnabled.collectAsState(false)
    val theme by app.themeConfigRepository.config.collectAsState()
    // The parse re-runs only when the raw setting or the theme changes, not on each recomposition
    // caused by imeZoom.
    val bg = remember(raw, theme) { parseChatBackground(raw, resolveChatBgPresets(theme.backgrounds)) }
    // Maps keyboard progress 0..1 to a scale of 1.0..1.1; for example, imeZoom 0.5 gives 1.05. It
    // stays at 1 when dynamic backgrounds are off.
    val scale = if (dynamic) 1f + 0.1f * imeZoom else 1f
    // graphicsLayer scales around the layer's center by default, so the zoom grows evenly toward
    // every edge.
    val m = Modifier.fillMaxSize().testTag("chatBackground").graphicsLayer { scaleX = scale; scaleY = scale }
    // A file background is decoded once per path. If decodeFile returns null, for example because
    // the file is unreadable, nothing is drawn.
    when (bg) {
        ChatBackground.None -> Unit
        is ChatBackground.File -> remember(bg.path) { BitmapFactory.decodeFile(bg.path)?.asImageBitmap() }
            ?.let { Image(it, null, m, contentScale = ContentScale.Crop) }
        is ChatBackground.Preset -> {
            val colors = bg.preset.colors.map { Color(it) }
            // Gradient brushes need at least two colors, so a single color is doubled into a solid
            // fill, e.g. [c] becomes [c, c]. Two or more colors run top to bottom.
            Box(m.background(if (colors.size == 1) Brush.linearGradient(colors + colors) else Brush.verticalGradient(colors)))
        }
    }
}

/**
 * Text input with an attachment row; the send button becomes a stop button while the ViewModel
 * reports streaming.
 */
@Composable
private fun ChatInputBar(vm: ChatViewModel, onSent: () -> Unit) {
    // rememberSaveable keeps an unsent draft across configuration changes such as rotation.
    var text by rememberSaveable { mutableStateOf("") }
    val streaming by vm.isStreaming.collectAsState(false)
    val attachments by vm.attachments.collectAsState()
    // GetContent yields null when the picker is cancelled, and that case is ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::addAttachment) }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Tapping a chip removes that attachment; the chips scroll sideways when they
            // overflow.
            attachments.forEach { a ->
                InputChip(selected = false, onClick = { vm.removeAttachment(a) }, label = { Text(a.name) },
                    trailingIcon = { Icon(Icons.Default.Close, "移除附件") })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ pick.launch("*/*") }) { Icon(Icons.Default.AttachFile, "添加附件") }
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("说点什么…") }, maxLines = 5)
            if (streaming) {
                IconButton(vm::abort) { Icon(Icons.Default.Stop, "停止") }
            } else {
                // Sends the trimmed text, clears the field, then raises followSend; for example, "
                // hi " is sent as "hi". The button stays disabled while the text is blank.
                IconButton({ vm.send(text.trim()); text = ""; onSent() }, enabled = text.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, "发送")
                }
            }
        }
    }
}

/**
 * Stateless top bar: everything comes in as parameters, and the only local state is whether the
 * rename dialog is showing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatTopBar(
    sessionId: Long?,
    title: String?,
    workspacePath: String?,
    defaultWorkspacePath: String,
    presetId: String?,
    defaultPresetId: String,
    presetCatalog: List<PresetEntry>,
    personaName: String?,
    appFilesPath: String,
    onRenameSession: (Long, String) -> Unit,
    onOpenDrawer: () -> Unit,
    onOpenDashboard: () -> Unit,
    onNewSession: () -> Unit,
) {
    var renaming by remember { mutableStateOf(false) }
    // 应用目录下的工作区只显示相对部分。
    val workspace = (workspacePath ?: defaultWorkspacePath).removePrefix(appFilesPath).ifEmpty { "/" }
    // A preset id not found in the catalog is shown as the raw id.
    val preset = (presetId ?: defaultPresetId).let { id -> presetCatalog.firstOrNull { it.id == id }?.name ?: id }
    // The title opens the rename dialog only when a session exists. In the subtitle, a workspace
    // equal to appFilesPath becomes "/" and an empty preset is dropped; for example, appFilesPath
    // + "/ws" shows as "/ws".
    TopAppBar(
        title = {
            Column(Modifier.clickable(enabled = sessionId != null) { renaming = true }) {
                Text(title ?: "新会话", maxLines = 1)
                Text(
                    listOfNotNull(workspace, preset.ifEmpty { null }, personaName).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall, maxLines = 1,
                )
            }
        },
        navigationIcon = { IconButton(onOpenDrawer) { Icon(Icons.Default.Menu, "会话列表") } },
        actions = {
            IconButton(onOpenDashboard) { Icon(Icons.Default.Dashboard, "仪表盘") }
            IconButton(onNewSession) { Icon(Icons.Default.Add, "新建会话") }
        },
    )
    // Both checks are needed, because sessionId can become null while renaming is still true.
    if (renaming && sessionId != null) {
        RenameDialog(title.orEmpty(), { renaming = false }) { onRenameSession(sessionId, it) }
    }
}

/**
 * initial is read only when the dialog is first composed. Confirm passes the trimmed text and then
 * dismisses, and it is disabled while the text is blank.
 */
@Composable
private fun RenameDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("重命名会话") },
        text = { OutlinedTextField(text, { text = it }, singleLine = true) },
        confirmButton = { TextButton({ onConfirm(text.trim()); onDismiss() }, enabled = text.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

/** 会话抽屉：切换、重命名、删除（单个或多选），按工作区筛选（筛选方式存入设置）。 */
@Composable
private fun SessionsDrawer(
    vm: ChatViewModel,
    sessions: List<SessionEntity>,
    currentId: Long?,
    workspace: String,
    drawerState: DrawerState,
    scope: CoroutineScope,
) {
    // Only "workspace" narrows the list; any other stored value shows every session.
    val filter by vm.settings.sessionFilter.collectAsState("all")
    // null means multi-select is off; an empty set means it is on with nothing picked yet.
    var selected by remember { mutableStateOf<Set<Long>?>(null) }
    var renaming by remember { mutableStateOf<SessionEntity?>(null) }
    // Matching is exact string equality between a session's workspacePath and the current
    // workspace.
    val shown = if (filter == "workspace") sessions.filter { it.workspacePath == workspace } else sessions
    val onRename: (Long, String) -> Unit = vm::renameSession
    val onDelete: (SessionEntity) -> Unit = vm::deleteSession
    val onDeleteMany: (List<SessionEntity>) -> Unit = vm::deleteSessions
    val onFilter: (String) -> Unit = vm::setSessionFilter
    ModalDrawerSheet {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("会话", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Toggles multi-select mode; leaving it discards the selection.
            TextButton({ selected = if (selected == null) emptySet() else null }) { Text(if (selected == null) "多选" else "完成") }
            IconButton({ scope.launch { closeDrawerMenu(drawerState) } }) { Icon(Icons.Default.Close, "关闭") }
        }
        Row(Modifier.padding(horizontal = 16.dp)) {
            FilterChip(filter != "workspace", { onFilter("all") }, { Text("全部") })
            FilterChip(filter == "workspace", { onFilter("workspace") }, { Text("本工作区") }, Modifier.padding(start = 8.dp))
        }
        // Only sessions that are both selected and still in the shown list are deleted, so ids
        // hidden by a later filter change are kept.
        selected?.let { sel ->
            TextButton({ onDeleteMany(shown.filter { it.id in sel }); selected = null }, enabled = sel.isNotEmpty()) {
                Text("删除所选（${sel.size}）")
            }
        }
        LazyColumn {
            // Keying rows by session id keeps each row's state attached to its session when the
            // list changes.
            items(shown, key = { it.id }) { s ->
                NavigationDrawerItem(
                    label = { Text(s.title, maxLines = 1) },
                    selected = s.id == currentId,
                    onClick = {
                        val sel = selected
                        if (sel != null) {
                            // In multi-select a tap toggles membership; otherwise it switches
                            // session and closes the drawer.
                            selected = if (s.id in sel) sel - s.id else sel + s.id
                        } else {
                            vm.selectSession(s.id)
                            scope.launch { closeDrawer(drawerState) }
                        }
                    },
                    badge = {
                        val sel = selected
                        if (sel != null) {
                            // The checkbox edits the same set as tapping the row.
                            Checkbox(s.id in sel, { selected = if (it) sel + s.id else sel - s.id })
                        } else Row {
                            IconButton({ renaming = s }) { Icon(Icons.Default.Edit, "重命名") }
                            IconButton({ onDelete(s) }) { Icon(Icons.Default.Delete, "删除") }
                        }
                    },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        }
    }
    // renaming holds the session being renamed; dismissing or confirming sets it back to null.
    renaming?.let { s -> RenameDialog(s.title, { renaming = null }) { onRename(s.id, it) } }
}

/** 列表是否停在底部（最新内容）。 */
val LocalChatAtBottom = compositionLocalOf { true }
/**
 * Null unless a provider higher up supplies the list state.
 */
val LocalChatListState = compositionLocalOf<LazyListState?> { null }
/** 条目折叠时是否需要补偿滚动位置。 */
val LocalChatCollapseCompensation = compositionLocalOf { true }

/**
 * Receives a question tool call id and one answer per question.
 */
private typealias AnswerFn = (String, List<DshParams.QuestionAnswer>) -> Unit

/**
 * Renders the in-progress reply. Segments passed in by the caller take precedence over the raw
 * streaming segments, and a placeholder shows until the first segment arrives.
 */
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
    // User messages are right-aligned bubbles with a 48dp start inset; every other role is drawn
    // as text plus segments.
    if (item.role == "user") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Surface(Modifier.padding(start = 48.dp), MaterialTheme.shapes.large, MaterialTheme.colorScheme.primaryContainer) {
                MarkdownText(item.text, Modifier.padding(12.dp), textColor = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    } else {
        // Parsing is cached per JSON string; a null parse result becomes an empty list.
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
    // Only a Text segment at the last index is marked as streaming; for [Text, Tool, Text] that is
    // index 2, and if the last segment is a Tool, none is marked.
    segments.forEachIndexed { i, seg ->
        when (seg) {
            is Segment.Text -> MarkdownText(seg.text, streaming = streaming && i == segments.lastIndex)
            is Segment.Thinking -> Text(seg.text, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            is Segment.Notice -> Text(seg.text, color = MaterialTheme.colorScheme.error)
            is Segment.Tool -> if (seg.call.name in QuestionToolNames) {
                // Question tools are drawn as interactive cards, and questionActive decides
                // whether this call still accepts an answer.
                QuestionCard(seg.call, questionActive(seg.call, pending, latestQuestionCallId), onAnswer, onCancel)
            } else {
                ToolCard(seg.call)
            }
        }
    }
}

/**
 * Arguments are cut to 200 characters and results to 500; a blank result shows a running label.
 */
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

/**
 * Any failure yields an empty list: invalid JSON, a missing "questions" key, or a non-boolean
 * "multiple" such as "yes". A missing "question" becomes "" and missing "options" an empty list.
 * Example: {"questions":[{"question":"Q","options":["a","b"]}]} gives one single-choice question.
 */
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
    // Picks are keyed by call id, so a different tool call starts with no picks.
    val questions = remember(call.arguments) { parseQuestions(call.arguments) }
    // Maps each question index to its picked options.
    val picked = remember(call.id) { mutableStateMapOf<Int, List<String>>() }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            questions.forEachIndexed { i, q ->
                Text(q.text, style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    q.options.forEach { o ->
                        val now = picked[i].orEmpty()
                        FilterChip(o in now, {
                            // Single choice replaces the pick; multiple choice toggles it. For
                            // example, [a] with b tapped becomes [a, b], then a tapped leaves [b].
                            picked[i] = if (!q.multiple) listOf(o) else if (o in now) now - o else now + o
                        }, { Text(o) }, enabled = active)
                    }
                }
            }
            // An inactive card disables its chips and shows the recorded result, if any, instead
            // of the buttons.
            if (active) {
                Row {
                    // Every question index gets an answer, and unanswered questions are sent as
                    // empty lists.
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
    // The 0.92 alpha lets the list behind the bar show through faintly.
    Surface(modifier.fillMaxWidth().padding(8.dp), MaterialTheme.shapes.medium, MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.92f)) {
        Column(Modifier.padding(8.dp)) {
            // Statuses other than "done" and "in_progress" get the open circle.
            todos.orEmpty().forEach { t ->
                val mark = when (t.status) { "done" -> "✔"; "in_progress" -> "▶"; else -> "○" }
                Text("$mark ${t.text}", style = MaterialTheme.typography.bodySmall)
            }
            // Any status other than "running" or "done" is labelled as an error. A non-null
            // summary is appended after " · ".
            subagentRuns.forEach { r ->
                val state = when (r.status) { "running" -> "运行中"; "done" -> "完成"; else -> "出错" }
                Text("子代理 ${r.name}：$state${r.summary?.let { " · $it" }.orEmpty()}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
