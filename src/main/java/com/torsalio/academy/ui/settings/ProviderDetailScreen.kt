/*
 * Edits one LLM provider by reading the provider list, profiles, disabled set, current default and
 * saved API keys from ModelManageViewModel, and keeping local editable copies of name, base URL,
 * API key, thinking format and model list. The builtin provider shows only BuiltinConfig; every
 * other provider gets a config tab and a models tab. Provider fields are written only when Save is
 * pressed. Each model change (add, edit, delete, add from fetch) first replaces the local list,
 * then persists the whole list through vm.saveModels. routeKey decides the storage key: a slug of
 * the typed name for a new provider, otherwise the provider key from navigation.
 */
package com.torsalio.academy.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torsalio.academy.data.model.ModelProfile
import kotlinx.coroutines.launch

/**
 * 供应商详情页：名称输入 + 配置 / 模型 双 tab。
 *
 *   - isNew：添加新供应商，保存时以 slug(displayName) 作为 key；
 *   - "deepseek-official"：内置项，名称不可编辑，隐藏 tab 只显示 BuiltinConfig；
 *   - 其它 key：现有自定义 provider，显示完整详情。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProviderDetailScreen(
    vm: ModelManageViewModel,
    provider: String,
    isNew: Boolean,
    onBack: () -> Unit,
) {
    // Each collectAsState reads a view-model flow, so any emission recomposes the screen and
    // recomputes the derived values below.
    val items by vm.items.collectAsState()
    val profiles by vm.profiles.collectAsState()
    val disabled by vm.disabled.collectAsState()
    val currentProvider by vm.llmProvider.collectAsState()
    val currentModel by vm.llmModel.collectAsState()
    val savedApiKeys by vm.providerApiKeys.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Null when the provider is not in the list, as for a new provider; the fallbacks below then
    // skip it.
    val item = items.firstOrNull { it.key == provider }
    val existing = profiles[provider]
    val isBuiltin = provider == BUILTIN_PROVIDER
    // isRegistered is a remember key, so the profile changing between absent and present throws
    // away and rebuilds the keyed states below.
    val isRegistered = existing != null

    // These states are keyed on provider and isRegistered, so a profile that arrives after the
    // first composition fills the name, baseURL, models and thinkingFormat. apiKey is backfilled
    // by the effects below.
    var displayName by remember(provider, isRegistered) {
        // The initial name is chosen in order: empty for a new provider, then the profile's name,
        // then the list item's name, then the raw key. For example, an unregistered item named
        // "Foo" under key "foo" starts as "Foo".
        mutableStateOf(if (isNew) "" else existing?.displayName ?: item?.displayName ?: provider)
    }
    // Like displayName, the registered profile takes priority over the list item, and an empty
    // field is used when neither has a value.
    var baseURL by remember(provider, isRegistered) { mutableStateOf(existing?.baseURL ?: item?.baseURL ?: "") }
    // This state is keyed only on provider, so a profile arriving later does not wipe a key the
    // user has already typed.
    var apiKey by remember(provider) { mutableStateOf(savedApiKeys[provider] ?: "") }
    var models by remember(provider, isRegistered) {
        // The list is copied, and later changes always assign a new list rather than mutating it.
        // This keeps the profile's own list untouched and makes Compose see each change.
        mutableStateOf(existing?.models?.toMutableList() ?: mutableListOf<ModelProfile>())
    }
    var thinkingFormat by remember(provider, isRegistered) { mutableStateOf(existing?.thinkingFormat ?: "") }

    // savedApiKeys / profiles 可能晚于首次组合才到达；apiKey 只在 provider 变化时由 remember 重置，
    // 因此用两个 LaunchedEffect 在 apiKey 仍为空时补填，不覆盖用户已输入的内容。
    // Effect 1：该 provider 在 savedApiKeys 中的值变化时，直接从内存 map 填充。
    LaunchedEffect(provider, savedApiKeys[provider]) {
        // Because isBlank is checked, a value made only of whitespace also counts as empty and
        // gets replaced.
        if (apiKey.isBlank()) apiKey = savedApiKeys[provider] ?: ""
    }
    // Effect 2：profile 声明了 apiKeyEnv 而 apiKey 仍为空时，交给 vm 解析该 provider 的 key。
    LaunchedEffect(provider, existing?.apiKeyEnv, savedApiKeys[provider]) {
        // savedApiKeys[provider] is also an effect key, so this reruns whenever that entry
        // changes. It asks the view model again only while the field is still blank.
        if (apiKey.isBlank() && existing?.apiKeyEnv != null) {
            vm.ensureProviderApiKey(provider)
        }
    }

    // The tab goes back to the config tab (0) whenever a different provider is opened.
    var tab by remember(provider) { mutableStateOf(0) /* 0=配置 1=模型 */ }
    // One busy flag is shared by Save and by fetching models, and ConfigTab receives it.
    var busy by remember { mutableStateOf(false) }
    var showAddModel by remember { mutableStateOf(false) }
    var editingModel by remember { mutableStateOf<ModelProfile?>(null) }
    var deletingModel by remember { mutableStateOf<ModelProfile?>(null) }
    // When this is non-null, FetchedModelsDialog opens below. fetchModels sets it and dismissing
    // clears it.
    var fetchedModels by remember { mutableStateOf<List<com.torsalio.academy.rpc.LlmModelInfo>?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // 正在测试的 model id；null = 未测试。用于让 EditModelDialog 的"测试"按钮显示 loading。
    var testingModel by remember { mutableStateOf<String?>(null) }

    // A provider counts as enabled exactly when its key is absent from the view model's disabled
    // set.
    val enabled = provider !in disabled

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            isNew -> "新建供应商"
                            // 优先取用户在 TextField 当前编辑的 displayName；为空时回退到原始 provider key。
                            displayName.isNotBlank() -> displayName
                            else -> provider
                        },
                    )
                },
                navigationIcon = { AcademyTopBarBackIconButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // For the builtin provider the name is shown but read-only, so routeKey and the title
            // keep using the stored value.
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                label = { Text("提供商名称") },
                enabled = !isBuiltin,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The tab row is hidden for the builtin provider, and the tab state is then ignored by
            // the branch below.
            if (!isBuiltin) {
                TabRow(selectedTabIndex = tab) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("配置") })
                    Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("模型") })
                }
            }
            if (isBuiltin) {
                // 官方 DeepSeek：名称不可编辑，隐藏 tab，只显示 BuiltinConfig。
                BuiltinConfig(
                    vm = vm,
                    currentProvider = currentProvider,
                    currentModel = currentModel,
                    provider = provider,
                )
            } else if (tab == 0) {
                // ConfigTab holds no state itself. Every edit flows back through these lambdas
                // into the remembered states above.
                ConfigTab(
                    isNew = isNew,
                    baseURL = baseURL,
                    onBaseURLChange = { baseURL = it },
                    apiKey = apiKey,
                    onApiKeyChange = { apiKey = it },
                    thinkingFormat = thinkingFormat,
                    onThinkingFormatChange = { thinkingFormat = it },
                    enabled = enabled,
                    onEnabledChange = { vm.toggleDisabled(provider, !it) },
                    onSave = {
                        scope.launch {
                            // The key is computed when Save is clicked, so for a new provider it
                            // follows the name as currently typed.
                            val key = routeKey(isNew, provider, displayName)
                            if (key.isBlank()) {
                                snackbar.showSnackbar("请填写提供商名称")
                                return@launch
                            }
                            // Save is blocked only while saveProvider runs. The flag is cleared
                            // before any snackbar so the form re-enables even when saving fails.
                            busy = true
                            // The api is always sent as "openai-completions", whatever the
                            // provider is.
                            val err = vm.saveProvider(
                                key = key,
                                displayName = displayName,
                                baseURL = baseURL,
                                api = "openai-completions",
                                models = models,
                                apiKey = apiKey,
                                thinkingFormat = thinkingFormat,
                            )
                            busy = false
                            // A null result from saveProvider means success; any other value is
                            // shown to the user as the error message.
                            if (err != null) {
                                snackbar.showSnackbar(err)
                                return@launch
                            }
                            // 新建 / 未注册的 provider 保存后默认禁用，需在列表手动启用。
                            if (isNew || !isRegistered) vm.toggleDisabled(key, true)
                            snackbar.showSnackbar(
                                if (isNew || !isRegistered) "已保存（默认禁用，可在配置页启用）" else "已保存",
                            )
                            // Reload from the view model so the list and profiles show what was
                            // just saved, which can flip isRegistered and re-seed the keyed
                            // states.
                            vm.refresh()
                        }
                    },
                    onDelete = { showDeleteConfirm = true },
                    busy = busy,
                )
            } else {
                // Models are persisted per change, not through Save, so this tab works apart from
                // the Save button.
                ModelsTab(
                    provider = provider,
                    models = models,
                    onAdd = { showAddModel = true },
                    onEdit = { editingModel = it },
                    onDelete = { deletingModel = it },
                    onFetch = {
                        scope.launch {
                            // fetchModels is passed the current unsaved name, URL and key, plus
                            // setters for busy and the result list, because it runs inside the
                            // coroutine and not in composition.
                            fetchModels(vm, { busy = it }, isNew, provider, displayName, baseURL, apiKey, { fetchedModels = it }, snackbar)
                        }
                    },
                    onToggleDefault = { m -> vm.toggleDefault(routeKey(isNew, provider, displayName), m.id) },
                    onModelsChange = { next ->
                        // 立即持久化：本地增删 / 参数编辑后的新列表直接经 vm.saveModels 写入。
                        models = next.toMutableList()
                        val key = routeKey(isNew, provider, displayName)
                        scope.launch {
                            // The local list has already been replaced, so the screen shows the
                            // change at once. A failure is only reported in the snackbar and the
                            // list is not rolled back.
                            val err = vm.saveModels(
                                key = key,
                                models = next,
                            )
                            if (err != null) snackbar.showSnackbar("模型保存失败：$err")
                        }
                    },
                    currentModel = currentModel,
                )
            }
        }
    }

    // 删除整个 provider 确认
    if (showDeleteConfirm) {
        // The dialog shows the name as currently edited, while deletion below always uses the
        // navigation key, not routeKey.
        DeleteProviderDialog(
            displayName,
            onConfirm = {
                showDeleteConfirm = false
                scope.launch {
                    // deleteProvider returns a Result. On failure, showSnackbar suspends until the
                    // message is dismissed or times out, and only then does onBack run.
                    vm.deleteProvider(provider).onFailure {
                        snackbar.showSnackbar("删除失败：${it.message ?: "未知错误"}")
                    }
                    // onBack runs whether or not deletion succeeded.
                    onBack()
                }
            },
            onDismiss = { showDeleteConfirm = false },
        )
    }

    // 添加模型对话框：不做额外接入验证，直接添加到本地模型列表并持久化。
    if (showAddModel) {
        // The new id is appended to the end of the list, and the list is saved in full under the
        // current routeKey.
        AddModelDialog(
            onConfirm = { id ->
                val key = routeKey(isNew, provider, displayName)
                val next = (models + ModelProfile(id = id))
                // 立即持久化
                models = next.toMutableList()
                scope.launch {
                    val err = vm.saveModels(
                        key = key,
                        models = next,
                    )
                    if (err != null) snackbar.showSnackbar("模型保存失败：$err")
                }
            },
            onDismiss = { showAddModel = false },
        )
    }

    // The dialog stays open while editingModel is non-null. isTesting is true only while
    // testingModel holds this model's id, as set by testModel.
    editingModel?.let { m ->
        val isTesting = testingModel == m.id
        // Replacing by id keeps the model's place in the list, and every other entry stays as it
        // is.
        EditModelDialog(
            model = m,
            onSave = { updated ->
                // 替换该 model，立即整体持久化
                val next = models.map { if (it.id == m.id) updated else it }
                models = next.toMutableList()
                val key = routeKey(isNew, provider, displayName)
                scope.launch {
                    val err = vm.saveModels(
                        key = key,
                        models = next,
                    )
                    if (err != null) snackbar.showSnackbar("模型保存失败：$err")
                }
            },
            onDismiss = { editingModel = null },
            onTest = {
                // 测试当前模型 m。
                scope.launch { testModel(m, vm, routeKey(isNew, provider, displayName), snackbar, { testingModel = it }) }
            },
            isTesting = isTesting,
        )
    }

    // Deletion matches on id, so every entry with that id is removed from the list.
    deletingModel?.let { m ->
        DeleteModelDialog(
            model = m,
            onConfirm = {
                deletingModel = null
                // 若删除的就是当前全局默认模型（同 provider + 同 model id），先经 vm.toggleDefault
                // 切换掉默认，避免 settings 指向一个已不存在的 model。
                if (currentProvider == provider && currentModel == m.id) {
                    // This check uses the navigation key, not routeKey, to compare against the
                    // current global provider.
                    vm.toggleDefault(provider, m.id)
                }
                val next = models.filterNot { it.id == m.id }
                models = next.toMutableList()
                val key = routeKey(isNew, provider, displayName)
                scope.launch {
                    val err = vm.saveModels(
                        key = key,
                        models = next,
                    )
                    if (err != null) snackbar.showSnackbar("模型保存失败：$err")
                }
            },
            onDismiss = { deletingModel = null },
        )
    }

    // alreadyAdded lets the dialog mark models whose ids are already in the local list.
    fetchedModels?.let { discovered ->
        FetchedModelsDialog(
            models = discovered,
            alreadyAdded = models.map { it.id }.toSet(),
            onAdd = { m ->
                // 仅追加尚未存在的模型，并立即持久化。
                if (models.none { it.id == m.id }) {
                    // Only id, name and input modalities are carried over from the fetched model
                    // info; all other ModelProfile fields keep their defaults.
                    val next = models + ModelProfile(
                        id = m.id,
                        name = m.name,
                        input = m.inputModalities,
                    )
                    models = next.toMutableList()
                    val key = routeKey(isNew, provider, displayName)
                    scope.launch {
                        // Like the other model edits, the whole new list is saved under the key
                        // computed at click time.
                        val err = vm.saveModels(
                            key = key,
                            models = next,
                        )
                        if (err != null) snackbar.showSnackbar("模型保存失败：$err")
                    }
                }
            },
            onDismiss = { fetchedModels = null },
        )
    }
}

// 路由 key：isNew 时用 slug(displayName)，否则用 path 上的 provider。
internal fun routeKey(isNew: Boolean, provider: String, displayName: String): String =
    if (isNew) com.torsalio.academy.data.model.slug(displayName) else provider
