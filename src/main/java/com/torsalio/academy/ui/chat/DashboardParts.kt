/*
 * Builds the dashboard drawer: a vertical tab rail of DashboardFeature entries beside a panel
 * whose outline, FusedPanelShape, joins the selected tab to the panel body. The rail reports the
 * selected tab's window bounds. localBumpBounds turns them into bump edges relative to the panel,
 * and defaultBumpBounds estimates them before any position has been reported.
 * DashboardPanelContent shows the panel for the selected feature. The model, files, stats and
 * workspace panels read settings and session data from ChatViewModel and write changes back
 * through it.
 */
package com.torsalio.academy.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.torsalio.academy.data.chat.MessageEntity
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.data.settings.FeatureModelRoute
import com.torsalio.academy.ui.settings.FeatureModelOption
import java.io.File

/** 仪表盘的四个面板；名称存入 dashboard-feature 设置。 */
enum class DashboardFeature(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets the tab order in the rail and the index that defaultBumpBounds
     * expects.
     */
    MODELS("模型", Icons.Default.Memory),
    FILES("文件", Icons.Default.Folder),
    STATS("统计", Icons.Default.BarChart),
    WORKSPACE_SETTINGS("工作区设置", Icons.Default.Tune),
}

enum class DrawerPos { Closed, Open }

/**
 * The rail width is also the bump's right edge, where the panel body begins.
 */
private val RailWidth = 56.dp
private val RailTop = 16.dp
private val TabHeight = 56.dp

/** 凸起（选中标签）在面板内的左右边界，单位 px。 */
internal fun bumpHorizontalBounds(density: Density): Pair<Float, Float> =
    with(density) { 4.dp.toPx() to RailWidth.toPx() }

/** 标签尚未报告位置前，按第 [tabIndex] 个标签估算凸起的上下边界。 */
internal fun defaultBumpBounds(tabIndex: Int, density: Density): Pair<Float, Float> = with(density) {
    // Tab i starts RailTop plus i tab heights down; at density 2, tab 2 spans 32 + 224 = 256 to
    // 368 px.
    val top = RailTop.toPx() + tabIndex * TabHeight.toPx()
    top to top + TabHeight.toPx()
}

/** 把选中标签的窗口坐标换成相对面板表面的上下边界。 */
internal fun localBumpBounds(tabBounds: Rect, surfaceBounds: Rect): Pair<Float, Float> =
    (tabBounds.top - surfaceBounds.top) to (tabBounds.bottom - surfaceBounds.top)

/** 面板主体（标签栏右侧）与选中标签处的凸起合成一个形状，使选中标签与面板相连。 */
class FusedPanelShape(
    private val bumpTop: Float,
    private val bumpBottom: Float,
    private val bumpLeft: Float,
    private val bumpRight: Float,
) : Shape {
    // The body runs from bumpRight to the right edge, with rounded left corners and square right
    // corners; the bump is a fully rounded rect between the bump edges.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The radius is 16 dp converted to px with the density passed to the shape.
        val r = CornerRadius(16f * density.density)
        val path = Path().apply {
            addRoundRect(RoundRect(bumpRight, 0f, size.width, size.height, r, CornerRadius.Zero, CornerRadius.Zero, r))
            // The bump reaches one radius past bumpRight, so its rounded right corners lie inside
            // the body and the join shows no notch.
            addRoundRect(RoundRect(bumpLeft, bumpTop, bumpRight + r.x, bumpBottom, r))
        }
        return Outline.Generic(path)
    }
}

@Composable
internal fun DashboardPanelContent(
    selectedFeature: DashboardFeature,
    onClose: () -> Unit,
    modelPanel: @Composable () -> Unit,
    filesPanel: @Composable () -> Unit,
    statsPanel: @Composable () -> Unit,
    workspaceSettingsPanel: @Composable () -> Unit,
) {
    // The start padding leaves the rail width plus 8 dp, so the content sits right of the tab
    // rail.
    Column(Modifier.fillMaxSize().padding(start = RailWidth + 8.dp, end = 12.dp, top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(selectedFeature.label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClose) { Icon(Icons.Default.Close, "关闭仪表盘") }
        }
        // Only this body scrolls; the title row with the close button stays fixed.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            when (selectedFeature) {
                DashboardFeature.MODELS -> modelPanel()
                DashboardFeature.FILES -> filesPanel()
                DashboardFeature.STATS -> statsPanel()
                DashboardFeature.WORKSPACE_SETTINGS -> workspaceSettingsPanel()
            }
        }
    }
}

/** 面板左侧的竖排标签；选中标签报告自己的窗口坐标，供凸起对齐。 */
@Composable
internal fun DashboardTabRail(
    selectedFeature: DashboardFeature,
    onFeatureSelect: (DashboardFeature) -> Unit,
    onSelectedTabPositioned: (Rect) -> Unit,
    modifier: Modifier,
) {
    // Keeps the last window bounds of every tab, so a newly selected tab's bounds are known
    // without a new layout pass.
    val bounds = remember { mutableStateMapOf<DashboardFeature, Rect>() }
    // 选中项变化时位置不变，不会触发 onGloballyPositioned，所以每次组合后都报告一次。
    SideEffect { bounds[selectedFeature]?.let(onSelectedTabPositioned) }
    Column(modifier.padding(top = RailTop)) {
        DashboardFeature.entries.forEach { f ->
            val selected = f == selectedFeature
            // Each tab is a fixed RailWidth by TabHeight box, which is what defaultBumpBounds
            // assumes.
            Box(
                Modifier.size(RailWidth, TabHeight)
                    .clickable { onFeatureSelect(f) }
                    .onGloballyPositioned { bounds[f] = it.boundsInWindow() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(f.icon, f.label, tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** 可单独指定模型的功能：id 与显示名。 */
private val RoutedFeatures = listOf("title" to "标题生成", "summary" to "摘要")

@Composable
private fun Picker(label: String, value: String, options: List<String>, onPick: (Int) -> Unit) {
    // The menu's open state is local to each picker.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            // An empty value shows a placeholder instead of a blank button.
            TextButton({ open = true }) { Text(value.ifEmpty { "未设置" }) }
            DropdownMenu(open, { open = false }) {
                // onPick gets an index into options, so the caller must index the same list it
                // passed in.
                options.forEachIndexed { i, o -> DropdownMenuItem({ Text(o) }, { open = false; onPick(i) }) }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles; the Switch gets a null listener and only shows the state.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** 当前模型、推理强度与各功能的模型路由。 */
@Composable
internal fun ModelPanel(vm: ChatViewModel) {
    val providers by vm.providers.collectAsState()
    val provider by vm.settings.llmProvider.collectAsState("")
    val model by vm.settings.llmModel.collectAsState("")
    val effort by vm.settings.reasoningEffort.collectAsState("high")
    val routes by vm.settings.featureRoutes.collectAsState(emptyMap())
    // Flattens every provider's models into one option list, rebuilt only when providers change.
    val options = remember(providers) {
        providers.flatMap { (key, p) -> p.models.map { FeatureModelOption(key, p.displayName ?: key, it.id) } }
    }
    // Effort choices come from the selected model; when the provider or model isn't found, low,
    // medium and high are offered.
    val efforts = providers[provider]?.models?.firstOrNull { it.id == model }?.reasoningEfforts ?: listOf("low", "medium", "high")
    // Uses the option's label, or "provider · model" when the pair is not in the list, for example
    // before providers load.
    val label = { p: String, m: String -> options.firstOrNull { it.provider == p && it.model == m }?.label ?: "$p · $m" }
    Picker("当前模型", label(provider, model), options.map { it.label }) { vm.setModel(options[it].provider, options[it].model) }
    Picker("推理强度", effort, efforts) { i -> vm.setting { vm.settings.setReasoningEffort(efforts[i]) } }
    RoutedFeatures.forEach { (id, name) ->
        val route = routes[id]
        // Index 0 is the follow-current-model entry: options.getOrNull(-1) is null and clears the
        // route, while index i picks options[i - 1].
        Picker(name, route?.let { label(it.provider, it.model) } ?: "跟随当前模型", listOf("跟随当前模型") + options.map { it.label }) { i ->
            vm.setFeatureModel(id, options.getOrNull(i - 1)?.let { FeatureModelRoute(it.provider, it.model) })
        }
    }
}

/** 会话工作区目录下的文件。 */
@Composable
internal fun FilesPanel(path: String) {
    // listFiles returns null for a missing or unreadable path, which shows as an empty workspace.
    // Directories sort first, then names ignoring case.
    val files = File(path).listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
    Text(path, style = MaterialTheme.typography.labelSmall)
    if (files.isEmpty()) Text("工作区为空", Modifier.padding(vertical = 8.dp))
    files.forEach { f ->
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (f.isDirectory) Icons.Default.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, null)
            Text(f.name, Modifier.padding(start = 8.dp))
        }
    }
}

/** 当前会话的消息数、工具调用数与轮次。 */
@Composable
internal fun StatsPanel(messages: List<MessageEntity>) {
    val tools = remember(messages) {
        // Sums the tool segments over all messages; rows without segments or with unparsable JSON
        // count as zero.
        messages.sumOf { m -> m.segmentsJson.parseSegments().orEmpty().count { it is Segment.Tool } }
    }
    // A round is counted as one user message.
    listOf("消息" to messages.size, "工具调用" to tools, "轮次" to messages.count { it.role == "user" }).forEach { (k, v) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(k, Modifier.weight(1f))
            Text("$v", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** 工作区、预设、人格、记忆、联网搜索与会话目标；改动同时写入默认设置与当前会话。 */
@Composable
internal fun WorkspaceSettingsPanel(vm: ChatViewModel, session: SessionEntity?) {
    val s = vm.settings
    val defaultWorkspace by s.workspacePath.collectAsState("")
    val defaultPreset by s.defaultPreset.collectAsState("")
    val personaOn by s.personaEnabled.collectAsState(true)
    val defaultPersona by s.defaultPersonaId.collectAsState("")
    val memoryOn by s.memoryEnabled.collectAsState(true)
    val webSearch by s.webSearchEnabled.collectAsState(false)
    val presets by vm.presets.collectAsState(emptyList())
    val personas by vm.personas.collectAsState(emptyList())
    val attachGoal: (String) -> Unit = vm::attachGoal

    // The field resets when the session or the default path changes; it starts from the session's
    // path when a session exists.
    var workspace by remember(session?.id, defaultWorkspace) { mutableStateOf(session?.workspacePath ?: defaultWorkspace) }
    OutlinedTextField(workspace, { workspace = it }, Modifier.fillMaxWidth(), label = { Text("工作区路径") }, singleLine = true)
    // Saving writes the path both as the default and to the current session.
    TextButton({ vm.updateWorkspace({ s.setWorkspacePath(workspace) }) { it.copy(workspacePath = workspace) } }) { Text("保存路径") }

    // Session values take priority over defaults throughout this panel; with no session the
    // defaults are shown, and only they change.
    val presetId = session?.presetId ?: defaultPreset
    // The label falls back to the raw id when no preset has that id; menu entries use name or id,
    // and the picked index maps back into presets.
    Picker("预设", presets.firstOrNull { it.id == presetId }?.name ?: presetId, presets.map { it.name ?: it.id }) { i ->
        val id = presets[i].id
        vm.updateWorkspace({ s.setDefaultPreset(id) }) { it.copy(presetId = id) }
    }
    SwitchRow("人格", session?.personaEnabled ?: personaOn) { on ->
        vm.updateWorkspace({ s.setPersonaEnabled(on) }) { it.copy(personaEnabled = on) }
    }
    val personaId = session?.personaId ?: defaultPersona
    // The picked index maps into personas, in the same order as the names shown.
    Picker("默认人格", personas.firstOrNull { it.id == personaId }?.name ?: personaId, personas.map { it.name }) { i ->
        val id = personas[i].id
        vm.updateWorkspace({ s.setDefaultPersonaId(id) }) { it.copy(personaId = id) }
    }
    SwitchRow("记忆", session?.memoryEnabled ?: memoryOn) { on ->
        vm.updateWorkspace({ s.setMemoryEnabled(on) }) { it.copy(memoryEnabled = on) }
    }
    // Web search is only a global setting; no session field changes.
    SwitchRow("联网搜索", webSearch) { on -> vm.setting { s.setWebSearchEnabled(on) } }

    // The goal text resets when another session is shown.
    var goal by remember(session?.id) { mutableStateOf(session?.goal.orEmpty()) }
    OutlinedTextField(goal, { goal = it }, Modifier.fillMaxWidth(), label = { Text("会话目标") })
    // The goal is trimmed before saving; the button is disabled when there is no session, and
    // attachGoal writes to the session in currentId.
    TextButton({ attachGoal(goal.trim()) }, enabled = session != null) { Text("设定目标") }
}
