/*
 * Exercises SettingsRepository under Robolectric against its real preferences DataStore, reading
 * each getter with first(). The getters are read in three situations: after the store is wiped,
 * after the setters run, and after invalid raw values are written straight into the store under
 * the repository's own keys. clearStore builds a fresh repository and clears the DataStore before
 * each test, so values written by one test cannot leak into the next. Many flows are grouped into
 * one list per assertion, so a failure shows all of their values side by side.
 */
package com.torsalio.academy.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import com.torsalio.academy.data.settings.*
import com.torsalio.academy.data.settings.SettingsRepository.Keys
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private lateinit var repo: SettingsRepository

    /**
     * Clears through the same context the repository reads from, so each test starts from the
     * defaults checked in defaultsWhenNothingIsStored.
     */
    @Before
    fun clearStore() = runBlocking<Unit> {
        repo = SettingsRepository(RuntimeEnvironment.getApplication())
        repo.context.settingsDataStore.edit { it.clear() }
    }

    @Test
    fun defaultsWhenNothingIsStored() = runBlocking {
        with(repo) {
            // The seed color is read as a Long, so the expected literal needs the L suffix; a list
            // holding an Int would not compare equal.
            assertEquals(
                listOf(ThemeMode.SYSTEM, 0xFF6750A4L, HomeTab.CHAT, ResidentMode.OFF, 15, "deepseek", "deepseek-v4-flash", ""),
                listOf(themeMode.first(), themeSeedColor.first(), defaultHome.first(), residentMode.first(),
                    residentMinutes.first(), llmProvider.first(), llmModel.first(), llmApiKey.first()),
            )
            // JSON-backed settings are expected to default to empty collections, not null.
            assertEquals(listOf(emptyMap<String, String>(), emptySet<String>(), emptyList<String>(), emptyMap<String, Any>()),
                listOf(providerApiKeys.first(), disabledProviders.first(), providerOrder.first(), featureRoutes.first()))
            // The workspace default is expected to be a workspace folder under the app's files
            // directory.
            assertEquals(
                listOf("high", false, File(context.filesDir, "workspace").absolutePath, "meow-standard", "none", false, "MODELS"),
                listOf(reasoningEffort.first(), webSearchEnabled.first(), workspacePath.first(), defaultPreset.first(),
                    chatBackground.first(), backgroundDynamicEnabled.first(), dashboardFeature.first()),
            )
            assertEquals(listOf(true, true, "", "all"),
                listOf(memoryEnabled.first(), personaEnabled.first(), defaultPersonaId.first(), sessionFilter.first()))
        }
    }

    @Test
    fun eachSettingReadsBackAfterItsSetter() = runBlocking {
        with(repo) {
            // -1L is expected back as 0xFFFFFFFF, so the stored color keeps only its low 32 bits.
            setThemeMode(ThemeMode.CUSTOM); setThemeSeedColor(-1L); setDefaultHome(HomeTab.FILES)
            setResidentMode(ResidentMode.TIMED); setResidentMinutes(30)
            // The API key is expected to read back trimmed, as sk-1.
            setLlmProvider("openai"); setLlmModel("gpt-x"); setLlmApiKey("  sk-1 \n")
            // A blank key removes its provider. b is set to k2 and then to a space, which leaves
            // only a, and a's key is trimmed to k1.
            setProviderApiKey("a", " k1 "); setProviderApiKey("b", "k2"); setProviderApiKey("b", " ")
            // Disabling works like a set toggle: adding x and y and then removing x leaves {y}.
            setProviderDisabled("x", true); setProviderDisabled("y", true); setProviderDisabled("x", false)
            // Duplicates are expected to collapse to their first occurrence, so [b, a, b] reads
            // back as [b, a].
            setProviderOrder(listOf("b", "a", "b")); setReasoningEffort("low"); setWebSearchEnabled(true)
            setWorkspacePath("/w"); setDefaultPreset("p"); setChatBackground("preset:sea")
            setBackgroundDynamicEnabled(true); setDashboardFeature("FILES")
            // The null route below removes the vision entry, so only title remains.
            setFeatureModel("title", FeatureModelRoute("a", "m1")); setFeatureModel("vision", FeatureModelRoute("b", "m2"))
            setFeatureModel("vision", null)
            setMemoryEnabled(false); setPersonaEnabled(false); setDefaultPersonaId("cat"); setSessionFilter("starred")

            assertEquals(
                listOf(ThemeMode.CUSTOM, 0xFFFFFFFFL, HomeTab.FILES, ResidentMode.TIMED, 30, "openai", "gpt-x", "sk-1"),
                listOf(themeMode.first(), themeSeedColor.first(), defaultHome.first(), residentMode.first(),
                    residentMinutes.first(), llmProvider.first(), llmModel.first(), llmApiKey.first()),
            )
            assertEquals(listOf(mapOf("a" to "k1"), setOf("y"), listOf("b", "a"), mapOf("title" to FeatureModelRoute("a", "m1"))),
                listOf(providerApiKeys.first(), disabledProviders.first(), providerOrder.first(), featureRoutes.first()))
            assertEquals(listOf("low", true, "/w", "p", "preset:sea", true, "FILES"),
                listOf(reasoningEffort.first(), webSearchEnabled.first(), workspacePath.first(), defaultPreset.first(),
                    chatBackground.first(), backgroundDynamicEnabled.first(), dashboardFeature.first()))
            assertEquals(listOf(false, false, "cat", "starred"),
                listOf(memoryEnabled.first(), personaEnabled.first(), defaultPersonaId.first(), sessionFilter.first()))
            // A null persona id reads back as the empty string, the same as the default.
            setDefaultPersonaId(null)
            assertEquals("", defaultPersonaId.first())
        }
    }

    @Test
    fun badStoredValuesFallBack() = runBlocking {
        // Writes raw values that bypass the setters: enum names that don't exist, broken JSON, and
        // JSON of the wrong shape.
        repo.context.settingsDataStore.edit {
            it[Keys.THEME_MODE] = "dark"; it[Keys.DEFAULT_HOME] = "HOME"; it[Keys.RESIDENT_MODE] = "NEVER"
            it[Keys.PROVIDER_API_KEYS] = "{"; it[Keys.PROVIDER_ORDER] = "{}"; it[Keys.FEATURE_MODELS] = "[1]"
        }
        with(repo) {
            // Each bad value is expected to read as that setting's default instead of throwing.
            assertEquals(listOf(ThemeMode.SYSTEM, HomeTab.CHAT, ResidentMode.OFF, emptyMap<String, String>(), emptyList<String>(), emptyMap<String, Any>()),
                listOf(themeMode.first(), defaultHome.first(), residentMode.first(), providerApiKeys.first(), providerOrder.first(), featureRoutes.first()))
            // Corrupt stored JSON is replaced by the next write, not thrown.
            setProviderApiKey("a", "k"); setFeatureModel("f", FeatureModelRoute("p", "m"))
            // The write starts from an empty map, not the unreadable one, so only the new entry is
            // present.
            assertEquals(mapOf("a" to "k"), providerApiKeys.first())
            assertEquals(mapOf("f" to FeatureModelRoute("p", "m")), featureRoutes.first())
        }
    }
}
