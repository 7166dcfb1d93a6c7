/*
 * Composable pieces of the provider detail screen, plus two suspend helpers that call the runtime
 * through the view model. Text inputs go through Field. Each dialog goes through SimpleDialog,
 * which adds a Cancel button unless the caller passes its own dismiss slot. Tabs and dialogs hold
 * only local edit state and return results through callbacks. fetchModels and testModel wrap their
 * RPC call in a busy or testing flag and report the outcome in a snackbar.
 */
package com.torsalio.academy.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.torsalio.academy.data.model.ModelProfile
import com.torsalio.academy.rpc.LlmModelInfo

@Composable
internal fun AcademyTopBarBackIconButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, secret: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** 内置 DeepSeek：API key 存在 llm-api-key 设置里；列出其模型，可设为默认。 */
@Composable
internal fun BuiltinConfig(vm: ModelManageViewModel, currentProvider: String, currentModel: String, provider: String) {
    val savedKey by vm.llmApiKey.collectAsState()
    val profiles by vm.profiles.collectAsState()
    // Keyed on savedKey, so the edit box resets to the stored key whenever settings emit a new
    // one, discarding unsaved typing.
    var key by remember(savedKey) { mutableStateOf(savedKey) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Field("API Key", key, { key = it }, secret = true)
        // Only this button saves the key, trimmed; typing alone stores nothing.
        Button(onClick = { vm.setLlmApiKey(key.trim()) }, modifier = Modifier.padding(horizontal = 16.dp)) { Text("保存") }
        // 设置的缺省 provider "deepseek" 也指内置项。
        val isCurrent = currentProvider == provider || currentProvider == "deepseek"
        // Models come from the runtime profile under this provider's key, so the list is empty
        // until refresh has loaded it.
        profiles[provider]?.models.orEmpty().forEach { m ->
            ModelRow(m, isCurrent && currentModel == m.id, { vm.toggleDefault(provider, m.id) })
        }
    }
}

@Composable
internal fun ConfigTab(
    isNew: Boolean,
    baseURL: String,
    onBaseURLChange: (String) -> Unit,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    thinkingFormat: String,
    onThinkingFormatChange: (String) -> Unit,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    busy: Boolean,
) {
    // The enable switch and the delete button exist only for saved providers, and both action
    // buttons are disabled while busy.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Field("Base URL", baseURL, onBaseURLChange)
        Field("API Key", apiKey, onApiKeyChange, secret = true)
        Field("思考格式（可空）", thinkingFormat, onThinkingFormatChange)
        if (!isNew) SwitchRow("启用", enabled, onEnabledChange)
        Row(Modifier.padding(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onSave, enabled = !busy) { Text("保存") }
            if (!isNew) OutlinedButton(onClick = onDelete, enabled = !busy) { Text("删除供应商") }
        }
    }
}

// onModelsChange: 列表内没有直接改动，增删改都经对话框。
@Composable
internal fun ModelsTab(
    provider: String,
    models: List<ModelProfile>,
    onAdd: () -> Unit,
    onEdit: (ModelProfile) -> Unit,
    onDelete: (ModelProfile) -> Unit,
    onFetch: () -> Unit,
    onToggleDefault: (ModelProfile) -> Unit,
    onModelsChange: (List<ModelProfile>) -> Unit,
    currentModel: String,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAdd) { Text("添加模型") }
            OutlinedButton(onClick = onFetch) { Text("从供应商获取") }
        }
        models.forEach { m -> ModelRow(m, currentModel == m.id, { onToggleDefault(m) }, { onEdit(m) }, { onDelete(m) }) }
    }
}

@Composable
private fun ModelRow(m: ModelProfile, isDefault: Boolean, onToggleDefault: () -> Unit, onEdit: (() -> Unit)? = null, onDelete: (() -> Unit)? = null) {
    // The headline falls back to the id when no name is set. Edit and delete icons appear only
    // when their callbacks are given, so builtin rows show only the star.
    ListItem(
        headlineContent = { Text(m.name ?: m.id) },
        supportingContent = { Text(m.id) },
        trailingContent = {
            Row {
                IconButton(onClick = onToggleDefault) {
                    Icon(if (isDefault) Icons.Filled.Star else Icons.Outlined.StarOutline, if (isDefault) "默认模型" else "设为默认")
                }
                if (onEdit != null) IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "编辑") }
                if (onDelete != null) IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "删除") }
            }
        },
    )
}

/** 用所填 Base URL / key 向供应商拉模型列表；key 为空时用已保存的。 */
internal suspend fun fetchModels(
    vm: ModelManageViewModel,
    setBusy: (Boolean) -> Unit,
    isNew: Boolean,
    provider: String,
    displayName: String,
    baseURL: String,
    apiKey: String,
    setFetched: (List<LlmModelInfo>?) -> Unit,
    snackbar: SnackbarHostState,
) {
    // A blank URL returns before busy is raised.
    if (baseURL.isBlank()) {
        snackbar.showSnackbar("请先填写 Base URL")
        return
    }
    setBusy(true)
    // A blank typed key falls back to the saved key under the routeKey of isNew, provider and
    // displayName; if none is saved, an empty string is sent.
    val key = apiKey.ifBlank { vm.providerApiKeys.value[routeKey(isNew, provider, displayName)] ?: "" }
    val result = vm.rpc.fetchModels(baseURL.trim(), key)
    // Busy is cleared before any snackbar, because showSnackbar suspends until the message is
    // dismissed.
    setBusy(false)
    // An empty success list is reported instead of opening the picker; a failure shows the
    // exception message.
    result.onSuccess { if (it.isEmpty()) snackbar.showSnackbar("没有可用的模型") else setFetched(it) }
        .onFailure { snackbar.showSnackbar("获取失败：${it.message}") }
}

/** 经运行时向该模型发一次最小请求。 */
internal suspend fun testModel(
    model: ModelProfile,
    vm: ModelManageViewModel,
    provider: String,
    snackbar: SnackbarHostState,
    setTesting: (String?) -> Unit,
) {
    // The model id is marked as testing before the call and cleared after it, so the edit dialog
    // can show its in-progress label. A null error means the test passed.
    setTesting(model.id)
    val err = vm.rpc.testModel(provider, model.id)
    setTesting(null)
    snackbar.showSnackbar(if (err == null) "测试通过：${model.id}" else "测试失败：$err")
}

@Composable
internal fun DeleteProviderDialog(displayName: String, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    SimpleDialog("删除供应商「$displayName」及其模型？", "删除", onConfirm, onDismiss)

@Composable
internal fun DeleteModelDialog(model: ModelProfile, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    SimpleDialog("删除模型「${model.name ?: model.id}」？", "删除", onConfirm, onDismiss)

/**
 * When no content is given, the text slot is null, so the dialog shows only the title and buttons.
 */
@Composable
private fun SimpleDialog(
    title: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: @Composable () -> Unit = { TextButton(onClick = onDismiss) { Text("取消") } },
    content: (@Composable () -> Unit)? = null,
) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title) },
    text = content,
    confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
    dismissButton = dismiss,
)

/** 确认只加入列表，关闭由 onDismiss 负责。 */
@Composable
internal fun AddModelDialog(onConfirm: (id: String) -> Unit, onDismiss: () -> Unit) {
    var id by remember { mutableStateOf("") }
    // Confirm adds the trimmed id only when it is non-blank, and closes the dialog either way.
    // Because remember has no key, the id starts empty each time the dialog enters composition.
    SimpleDialog("添加模型", "添加", { if (id.isNotBlank()) onConfirm(id.trim()); onDismiss() }, onDismiss) {
        Field("模型 ID", id, { id = it })
    }
}

@Composable
internal fun EditModelDialog(
    model: ModelProfile,
    onSave: (ModelProfile) -> Unit,
    onDismiss: () -> Unit,
    onTest: () -> Unit,
    isTesting: Boolean,
) {
    // The edit buffers are keyed on model, so opening a different model reloads them.
    var name by remember(model) { mutableStateOf(model.name ?: "") }
    var contextWindow by remember(model) { mutableStateOf(model.contextWindow?.toString() ?: "") }
    var maxTokens by remember(model) { mutableStateOf(model.maxTokens?.toString() ?: "") }
    // A blank name becomes null. Number fields that are empty or too large for Int also become
    // null through toIntOrNull; for example, "128000" stays 128000 and "" clears the value.
    val save = {
        onSave(model.copy(name = name.trim().ifBlank { null }, contextWindow = contextWindow.toIntOrNull(), maxTokens = maxTokens.toIntOrNull()))
        onDismiss()
    }
    // The dismiss slot is replaced by a Test button, so this dialog has no Cancel; closing without
    // saving goes through onDismissRequest.
    SimpleDialog(model.id, "保存", save, onDismiss, { TextButton(onClick = onTest, enabled = !isTesting) { Text(if (isTesting) "测试中…" else "测试") } }) {
        Column {
            Field("显示名称", name, { name = it })
            // Non-digits are dropped as they are typed, so a pasted "128k" becomes "128".
            Field("上下文长度", contextWindow, { contextWindow = it.filter(Char::isDigit) })
            Field("最大输出 tokens", maxTokens, { maxTokens = it.filter(Char::isDigit) })
        }
    }
}

/**
 * Confirm and dismiss both call onDismiss and the dismiss slot is empty, leaving one Done button;
 * models are added row by row.
 */
@Composable
internal fun FetchedModelsDialog(
    models: List<LlmModelInfo>,
    alreadyAdded: Set<String>,
    onAdd: (LlmModelInfo) -> Unit,
    onDismiss: () -> Unit,
) = SimpleDialog("供应商的模型", "完成", onDismiss, onDismiss, {}) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        models.forEach { m ->
            val added = m.id in alreadyAdded
            ListItem(
                headlineContent = { Text(m.name ?: m.id) },
                trailingContent = { TextButton(onClick = { onAdd(m) }, enabled = !added) { Text(if (added) "已添加" else "添加") } },
            )
        }
    }
}
