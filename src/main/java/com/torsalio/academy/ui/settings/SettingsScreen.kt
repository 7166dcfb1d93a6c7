/*
 * Settings page that also hosts model management. A local modelRoute switches between the settings
 * column, the provider list and the provider detail, and each back action steps the route up one
 * level. Each setting is read as a repository flow with a default for the first frame, and written
 * through save, which launches the suspend setter in the composition's scope. The chat background
 * is stored as a string: "none", "preset:<id>", or "file:" followed by a path from
 * copyChatBackground.
 */
package com.torsalio.academy.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.R
import com.torsalio.academy.data.settings.HomeTab
import com.torsalio.academy.data.settings.ResidentMode
import com.torsalio.academy.data.settings.SettingsRepository
import com.torsalio.academy.data.settings.ThemeMode
import com.torsalio.academy.data.settings.resolveChatBgPresets
import com.torsalio.academy.ui.components.AppTopBar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设置页；模型管理（供应商列表 / 详情）在本页内切换。 */
@Composable
fun SettingsScreen(repository: SettingsRepository, onOpenTerminal: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as MeowAcademyApp
    var modelRoute by remember { mutableStateOf<ModelRoute?>(null) }
    // The early return replaces the whole page. Both model screens ask viewModel() for the same
    // type from the same owner, so the list and the detail share one instance.
    when (val route = modelRoute) {
        ModelRoute.List -> return ProviderListScreen(viewModel(), { modelRoute = it }, onBack = { modelRoute = null })
        is ModelRoute.Detail ->
            return ProviderDetailScreen(viewModel(), route.provider, route.isNew, onBack = { modelRoute = ModelRoute.List })
        null -> Unit
    }

    val scope = rememberCoroutineScope()
    // Writes run asynchronously; the UI updates when the repository flow re-emits, not when save
    // is called.
    fun save(block: suspend SettingsRepository.() -> Unit) { scope.launch { repository.block() } }
    val themeMode by repository.themeMode.collectAsState(ThemeMode.SYSTEM)
    val seed by repository.themeSeedColor.collectAsState(0L)
    val chatBg by repository.chatBackground.collectAsState("none")
    val dynamicBg by repository.backgroundDynamicEnabled.collectAsState(false)
    val defaultHome by repository.defaultHome.collectAsState(HomeTab.CHAT)
    val resident by repository.residentMode.collectAsState(ResidentMode.OFF)
    val minutes by repository.residentMinutes.collectAsState(15)
    val themeConfig by app.themeConfigRepository.config.collectAsState()

    // 系统选图器选中的图片复制进应用存储，背景只引用这份副本。
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // The copy runs on the IO dispatcher, and only a non-null path is stored as the
            // background.
            withContext(Dispatchers.IO) { copyChatBackground(context, uri) }?.let { repository.setChatBackground("file:$it") }
        }
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar(stringResource(R.string.tab_settings))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Choices(
                R.string.settings_theme,
                labels(ThemeMode.entries, R.string.theme_system, R.string.theme_light, R.string.theme_dark, R.string.theme_custom),
                themeMode,
            ) { save { setThemeMode(it) } }
            if (themeMode == ThemeMode.CUSTOM) {
                // 自定义主题的种子色：6 位十六进制 RGB。
                ValueField("种子色 #RRGGBB", "%06X".format(seed and 0xFFFFFF), {
                    it.removePrefix("#").takeIf { s -> s.length == 6 }?.toLongOrNull(16)
                }) { save { setThemeSeedColor(0xFF000000 or it) } }
            }
            HorizontalDivider()

            val bgChoices = listOf("none" to stringResource(R.string.chat_bg_none)) +
                remember(themeConfig) { resolveChatBgPresets(themeConfig.backgrounds) }.map { "preset:${it.id}" to it.name } +
                ("file:" to stringResource(R.string.chat_bg_custom_image))
            // Any stored "file:" path maps to the single "file:" chip so it shows as selected.
            // Picking that chip opens the image picker instead of saving.
            Choices(R.string.settings_chat_background, bgChoices, if (chatBg.startsWith("file:")) "file:" else chatBg) { raw ->
                if (raw == "file:") pickImage.launch("image/*") else save { setChatBackground(raw) }
            }
            SwitchRow("动态背景", dynamicBg) { save { setBackgroundDynamicEnabled(it) } }
            HorizontalDivider()

            Choices(
                R.string.settings_default_home,
                labels(HomeTab.entries, R.string.tab_chat, R.string.tab_files, R.string.tab_settings),
                defaultHome,
            ) { save { setDefaultHome(it) } }
            HorizontalDivider()

            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_model)) },
                modifier = Modifier.clickable { modelRoute = ModelRoute.List },
            )
            HorizontalDivider()

            Choices(
                R.string.settings_resident,
                labels(ResidentMode.entries, R.string.resident_off, R.string.resident_always, R.string.resident_timed),
                resident,
            ) { save { setResidentMode(it) } }
            if (resident == ResidentMode.TIMED) {
                // Only whole numbers from 1 to 9999 are saved; other input stays in the field
                // without being stored.
                ValueField("后台保留（分钟）", minutes.toString(), { it.toLongOrNull()?.takeIf { m -> m in 1..9999 } }) {
                    save { setResidentMinutes(it.toInt()) }
                }
            }
            // Stops the runtime at once whatever the mode; ResidentWatcher's onStart restarts it
            // if it is disconnected when the app next comes to the foreground.
            TextButton(onClick = { app.rpc.stop() }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text(stringResource(R.string.settings_stop_service))
            }
            HorizontalDivider()

            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_terminal)) },
                modifier = Modifier.clickable(onClick = onOpenTerminal),
            )
        }
    }
}

@Composable
private fun <T> labels(values: List<T>, vararg res: Int) = values.zip(res.map { stringResource(it) })

/** 标题 + 一组单选 chip。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(title: Int, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (value, label) ->
                FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
            }
        }
    }
}

@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target and the Switch has no handler of its own, so a tap
    // anywhere flips the value exactly once.
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(checked, onValueChange = onChange),
    )
}

/** 文本输入，[parse] 得到合法值时立即保存。 */
@Composable
private fun ValueField(label: String, initial: String, parse: (String) -> Long?, onValue: (Long) -> Unit) {
    // rememberSaveable has no key on initial, so the text survives recomposition and configuration
    // changes and is not overwritten when the stored value changes.
    var text by rememberSaveable { mutableStateOf(initial) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it.take(8); parse(text)?.let(onValue) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
    )
}

// 换图时删掉旧副本；文件名带时间戳，背景字符串随之变化。
private fun copyChatBackground(context: Context, uri: Uri): String? {
    val dir = File(context.filesDir, "chat_bg").apply { mkdirs() }
    // Every earlier copy is deleted before writing, so the directory holds at most one background.
    dir.listFiles()?.forEach { it.delete() }
    val target = File(dir, "bg_${System.currentTimeMillis()}")
    // A null stream returns null before the target file is created.
    val input = context.contentResolver.openInputStream(uri) ?: return null
    input.use { i -> target.outputStream().use { i.copyTo(it) } }
    return target.absolutePath
}
