/*
 * Wraps the app's Preferences DataStore. Each setting is a Flow derived from the single data
 * stream, with a default when the key is absent, plus a suspend setter that edits the store. Every
 * edit goes through update, so writes are atomic read-modify-write steps, and each flow sees the
 * change on its next emission. The strings in Keys are the stored names, and enum settings live in
 * string keys.
 */
package com.torsalio.academy.data.settings

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

enum class HomeTab { CHAT, FILES, SETTINGS }

/**
 * ThemeModeFlow reads this by exact constant name, so renaming a constant makes saved values fall
 * back to SYSTEM.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK, CUSTOM }

enum class ResidentMode { OFF, ALWAYS, TIMED }

/** 应用设置：每项一个 Flow 和一个 setter。 */
class SettingsRepository(val context: Context) {
    /**
     * These strings are the stored key names; changing one leaves values saved under the old name
     * unread.
     */
    object Keys {
        val THEME_MODE = stringPreferencesKey("theme-mode")
        val THEME_SEED_COLOR = longPreferencesKey("theme-seed-color")
        val DEFAULT_HOME = stringPreferencesKey("default-home")
        val RESIDENT_MODE = stringPreferencesKey("resident-mode")
        val RESIDENT_MINUTES = intPreferencesKey("resident-minutes")
        val LLM_PROVIDER = stringPreferencesKey("llm-provider")
        val LLM_MODEL = stringPreferencesKey("llm-model")
        val LLM_API_KEY = stringPreferencesKey("llm-api-key")
        /**
         * Held as one string, unlike DISABLED_PROVIDERS, which is a native string set.
         */
        val PROVIDER_API_KEYS = stringPreferencesKey("provider-api-keys")
        val DISABLED_PROVIDERS = stringSetPreferencesKey("disabled-providers")
        /**
         * Holds a JSON array of provider keys, such as ["a","b"].
         */
        val PROVIDER_ORDER = stringPreferencesKey("provider-order")
        val REASONING_EFFORT = stringPreferencesKey("reasoning-effort")
        val WEB_SEARCH_ENABLED = booleanPreferencesKey("web-search-enabled")
        val WORKSPACE_PATH = stringPreferencesKey("workspace-path")
        val DEFAULT_PRESET = stringPreferencesKey("default-preset")
        val CHAT_BACKGROUND = stringPreferencesKey("chat-background")
        val BACKGROUND_DYNAMIC_ENABLED = booleanPreferencesKey("background-dynamic-enabled")
        val DASHBOARD_FEATURE = stringPreferencesKey("dashboard-feature")
        /**
         * Holds a JSON object mapping feature id to provider and model, read by
         * parseFeatureModels.
         */
        val FEATURE_MODELS = stringPreferencesKey("feature-models")
        val MEMORY_ENABLED = booleanPreferencesKey("memory-enabled")
        val PERSONA_ENABLED = booleanPreferencesKey("persona-enabled")
        val DEFAULT_PERSONA_ID = stringPreferencesKey("default-persona-id")
        val SESSION_FILTER = stringPreferencesKey("session-filter")
    }

    /**
     * The single upstream that every flow below derives from.
     */
    private val data = context.settingsDataStore.data

    val themeMode: Flow<ThemeMode> = ThemeModeFlow(data, this)
    /**
     * An ARGB colour packed in a Long; an absent key gives the fixed default.
     */
    val themeSeedColor: Flow<Long> = data.map { it[Keys.THEME_SEED_COLOR] ?: 0xFF6750A4L }
    val defaultHome: Flow<HomeTab> = DefaultHomeFlow(data, this)
    val residentMode: Flow<ResidentMode> = ResidentModeFlow(data, this)
    val residentMinutes: Flow<Int> = ResidentMinutesFlow(data)
    val llmProvider: Flow<String> = LlmProviderFlow(data)
    val llmModel: Flow<String> = LlmModelFlow(data)
    val llmApiKey: Flow<String> = LlmApiKeyFlow(data)
    val providerApiKeys: Flow<Map<String, String>> = ProviderApiKeysFlow(data, this)
    val disabledProviders: Flow<Set<String>> = DisabledProvidersFlow(data)
    val providerOrder: Flow<List<String>> = ProviderOrderFlow(data, this)
    val reasoningEffort: Flow<String> = ReasoningEffortFlow(data)
    val webSearchEnabled: Flow<Boolean> = WebSearchEnabledFlow(data)
    val workspacePath: Flow<String> = WorkspacePathFlow(data, this)
    val defaultPreset: Flow<String> = DefaultPresetFlow(data)
    val chatBackground: Flow<String> = ChatBackgroundFlow(data)
    val backgroundDynamicEnabled: Flow<Boolean> = BackgroundDynamicFlow(data)
    val dashboardFeature: Flow<String> = DashboardFeatureFlow(data)
    val featureRoutes: Flow<Map<String, FeatureModelRoute>> = FeatureRoutesFlow(data)
    /**
     * Memory and persona default to on; a missing persona id reads as empty text, and a missing
     * filter reads as all.
     */
    val memoryEnabled: Flow<Boolean> = data.map { it[Keys.MEMORY_ENABLED] ?: true }
    val personaEnabled: Flow<Boolean> = data.map { it[Keys.PERSONA_ENABLED] ?: true }
    val defaultPersonaId: Flow<String> = data.map { it[Keys.DEFAULT_PERSONA_ID] ?: "" }
    val sessionFilter: Flow<String> = data.map { it[Keys.SESSION_FILTER] ?: "all" }

    /**
     * DataStore.edit applies the transform to a mutable copy and commits it atomically, suspending
     * until it is written; if the transform throws, nothing is stored.
     */
    private suspend fun update(transform: suspend (MutablePreferences) -> Unit) {
        context.settingsDataStore.edit(transform)
    }

    suspend fun setThemeMode(mode: ThemeMode) = update { it.setThemeMode(mode) }
    suspend fun setThemeSeedColor(argb: Long) = update { it.setThemeSeedColor(argb) }
    /**
     * Two-argument calls such as setDefaultHome(it, tab) resolve to top-level helpers, not back to
     * these one-argument members.
     */
    suspend fun setDefaultHome(tab: HomeTab) = update { setDefaultHome(it, tab) }
    suspend fun setResidentMode(mode: ResidentMode) = update { it.setResidentMode(mode) }
    suspend fun setResidentMinutes(minutes: Int) = update { it.setResidentMinutes(minutes) }
    suspend fun setLlmProvider(provider: String) = update { setLlmProvider(it, provider) }
    suspend fun setLlmModel(model: String) = update { setLlmModel(it, model) }
    suspend fun setLlmApiKey(apiKey: String) = update { setLlmApiKey(it, apiKey) }
    /**
     * Inside the lambda, this is the repository itself, passed on together with the key and the
     * provider.
     */
    suspend fun setProviderApiKey(provider: String, apiKey: String) =
        update { it.setProviderApiKey(apiKey, provider, this) }
    suspend fun setProviderDisabled(provider: String, disabled: Boolean) =
        update { it.setProviderDisabled(disabled, provider) }
    suspend fun setProviderOrder(order: List<String>) = update { it.setProviderOrder(order) }
    suspend fun setReasoningEffort(effort: String) = update { it.setReasoningEffort(effort) }
    /**
     * These two pass transform objects instead of lambdas; update accepts any suspend function on
     * MutablePreferences.
     */
    suspend fun setWebSearchEnabled(enabled: Boolean) = update(SetWebSearchEnabled(enabled))
    suspend fun setWorkspacePath(path: String) = update(SetWorkspacePath(path))
    suspend fun setDefaultPreset(id: String) = update { setDefaultPreset(it, id) }
    suspend fun setChatBackground(raw: String) = update { setChatBackground(it, raw) }
    suspend fun setBackgroundDynamicEnabled(enabled: Boolean) = update { setBackgroundDynamicEnabled(it, enabled) }
    suspend fun setDashboardFeature(feature: String) = update { setDashboardFeature(it, feature) }
    suspend fun setFeatureModel(featureId: String, route: FeatureModelRoute?) =
        update { setFeatureModel(it, route, featureId) }
    suspend fun setMemoryEnabled(enabled: Boolean) = update { setMemoryEnabled(it, enabled) }
    suspend fun setPersonaEnabled(enabled: Boolean) = update { it.setPersonaEnabled(enabled) }
    suspend fun setDefaultPersonaId(id: String?) = update { setDefaultPersonaId(it, id) }
    suspend fun setSessionFilter(filter: String) = update { it.setSessionFilter(filter) }
}
