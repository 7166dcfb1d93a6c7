/*
 * Holds model-management state for the settings screens. Provider profiles come from the runtime
 * RPC; order, the disabled set, the default model and per-provider keys come from the settings
 * repository as StateFlows. _profiles and _items stay empty until refresh() completes, so profile
 * lookups made earlier find nothing. Mutating calls write to settings or the RPC and rely on the
 * flows, or a later refresh, to show the result.
 */
package com.torsalio.academy.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.model.ProviderProfile
import com.torsalio.academy.rpc.LlmModelInput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 内置供应商的 key。 */
internal const val BUILTIN_PROVIDER = "deepseek-official"

/** 模型管理：供应商经运行时 RPC 读写；顺序、禁用、默认模型与 key 在设置里。 */
class ModelManageViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = (app as MeowAcademyApp).settingsRepository
    internal val rpc = (app as MeowAcademyApp).rpc

    internal val _profiles = MutableStateFlow<Map<String, ProviderProfile>>(emptyMap())
    internal val _items = MutableStateFlow<List<ProviderListItem>>(emptyList())
    internal val _disabled = MutableStateFlow<Set<String>>(emptySet())
    internal val _providerOrder = MutableStateFlow<List<String>>(emptyList())
    private val _providerApiKeys = MutableStateFlow<Map<String, String>>(emptyMap())

    val profiles: StateFlow<Map<String, ProviderProfile>> = _profiles
    val items: StateFlow<List<ProviderListItem>> = _items
    val disabled: StateFlow<Set<String>> = _disabled
    val providerApiKeys: StateFlow<Map<String, String>> = _providerApiKeys
    /**
     * Started eagerly so .value holds the stored setting right after the first emission;
     * toggleDefault reads these values synchronously.
     */
    val llmProvider: StateFlow<String> = settings.llmProvider.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val llmModel: StateFlow<String> = settings.llmModel.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val llmApiKey: StateFlow<String> = settings.llmApiKey.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Each collection lives as long as viewModelScope and mirrors one setting into this view
     * model.
     */
    init {
        viewModelScope.launch { settings.disabledProviders.collect(DisabledFlowCollector(this@ModelManageViewModel)) }
        viewModelScope.launch { settings.providerOrder.collect(ProviderOrderCollector(this@ModelManageViewModel)) }
        viewModelScope.launch { settings.providerApiKeys.collect { _providerApiKeys.value = it } }
    }

    fun refresh() {
        viewModelScope.launch {
            val p = rpc.listProviders()
            _profiles.value = p
            _items.value = buildItems(p)
        }
    }

    /** 内置项总在列表里；provider-order 设置里的 key 排前面，其余保持原顺序。 */
    fun buildItems(profiles: Map<String, ProviderProfile>): List<ProviderListItem> {
        val order = _providerOrder.value
        // Prepending the builtin key and then calling distinct() keeps it exactly once, even when
        // the runtime also lists it. Keys missing from the order get Int.MAX_VALUE, and sortedBy
        // is stable, so they keep their original order after the ordered keys. Example: order [b,
        // builtin] with keys builtin, a, b, c gives b, builtin, a, c.
        return (listOf(BUILTIN_PROVIDER) + profiles.keys).distinct()
            .sortedBy { order.indexOf(it).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }
            .map { key ->
                val p = profiles[key]
                ProviderListItem(
                    key = key,
                    displayName = p?.displayName ?: key,
                    baseURL = p?.baseURL,
                    modelCount = p?.models?.size ?: 0,
                    registered = p != null,
                    isBuiltin = key == BUILTIN_PROVIDER,
                )
            }
    }

    /** 上移 / 下移一位，整个顺序写回 provider-order。 */
    fun moveProvider(key: String, delta: Int) {
        val keys = _items.value.map { it.key }.toMutableList()
        val from = keys.indexOf(key)
        // Unknown keys are ignored, and so are moves past either end, such as moving the first
        // item by -1.
        if (from < 0 || from + delta !in keys.indices) return
        // Example: with keys [a, b, c], moving b by 1 removes it and inserts it at index 2, giving
        // [a, c, b]; the full list is written back as the order.
        keys.add(from + delta, keys.removeAt(from))
        viewModelScope.launch { settings.setProviderOrder(keys) }
    }

    fun toggleDisabled(provider: String, disabled: Boolean) {
        viewModelScope.launch { settings.setProviderDisabled(provider, disabled) }
    }

    /** 设为默认模型；已是默认时切回设置的缺省（deepseek / deepseek-v4-flash）。 */
    fun toggleDefault(provider: String, modelId: String) {
        // Decided before launching, so a second tap on the current default resets both settings to
        // the fallback pair.
        val isDefault = llmProvider.value == provider && llmModel.value == modelId
        viewModelScope.launch {
            settings.setLlmProvider(if (isDefault) "deepseek" else provider)
            settings.setLlmModel(if (isDefault) "deepseek-v4-flash" else modelId)
        }
    }

    fun setLlmApiKey(apiKey: String) {
        viewModelScope.launch { settings.setLlmApiKey(apiKey) }
    }

    /** 设置里没有该 provider 的 key 时，按 profile 的 apiKeyEnv 从 dsh-credentials.yaml 补上。 */
    fun ensureProviderApiKey(provider: String) {
        // A non-blank key already present wins. The file is read only when the profile names an
        // apiKeyEnv, and only the in-memory map is updated.
        if (!_providerApiKeys.value[provider].isNullOrBlank()) return
        val ref = _profiles.value[provider]?.apiKeyEnv ?: return
        val key = readProviderApiKeyFromFile(this, ref) ?: return
        _providerApiKeys.update { it + (provider to key) }
    }

    /** 返回错误文本，成功为 null；成功后 key 存入 provider-api-key 设置。 */
    suspend fun saveProvider(
        key: String,
        displayName: String,
        baseURL: String,
        api: String,
        models: List<LlmModelInput>,
        apiKey: String,
        thinkingFormat: String,
    ): String? {
        if (key.isBlank() || displayName.isBlank()) return "请填写提供商名称"
        if (key == BUILTIN_PROVIDER) return "内置提供商不能覆盖"
        val url = baseURL.trim().trimEnd('/')
        if (!url.startsWith("http://") && !url.startsWith("https://")) return "Base URL 需以 http:// 或 https:// 开头"
        // 留空的 key 沿用运行时凭据文件里的值，不把它清掉。
        val k = apiKey.ifBlank { _profiles.value[key]?.apiKeyEnv?.let { readRuntimeFileKeys(this)[it] } ?: "" }
        // A non-null RPC result is an error message, so the settings key is written only after the
        // runtime accepts the provider.
        rpc.saveProvider(key, displayName.trim(), url, api, models, k, thinkingFormat)?.let { return it }
        settings.setProviderApiKey(key, apiKey)
        return null
    }

    suspend fun saveModels(key: String, models: List<LlmModelInput>): String? =
        rpc.saveModels(key, models).also { if (it == null) refresh() }

    suspend fun deleteProvider(provider: String): Result<Unit> {
        // On failure nothing else runs. On success the provider is removed from the disabled set
        // before the list reloads.
        rpc.deleteProvider(provider)?.let { return Result.failure(IllegalStateException(it)) }
        settings.setProviderDisabled(provider, false)
        refresh()
        return Result.success(Unit)
    }
}
