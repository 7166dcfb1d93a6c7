package com.torsalio.academy.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 设置页：主题、聊天背景、默认首页、模型、常驻与终端。
 * 模型管理（供应商列表 / 详情）在本页内切换，不占用底部导航。
 */
@Composable
fun SettingsScreen(repository: SettingsRepository, onOpenTerminal: () -> Unit) {
    val app = LocalContext.current.applicationContext as MeowAcademyApp
    var modelRoute by remember { mutableStateOf<ModelRoute?>(null) }
    when (val route = modelRoute) {
        ModelRoute.List -> {
            ProviderListScreen(viewModel(), onOpen = { modelRoute = it }, onBack = { modelRoute = null })
            return
        }
        is ModelRoute.Detail -> {
            ProviderDetailScreen(viewModel(), route.provider, route.isNew, onBack = { modelRoute = ModelRoute.List })
            return
        }
        null -> Unit
    }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val themeMode by repository.themeMode.collectAsState(ThemeMode.SYSTEM)
    val seed by repository.themeSeedColor.collectAsState(0L)
    val chatBg by repository.chatBackground.collectAsState("none")
    val dynamicBg by repository.backgroundDynamicEnabled.collectAsState(false)
    val defaultHome by repository.defaultHome.collectAsState(HomeTab.CHAT)
    val resident by repository.residentMode.collectAsState(ResidentMode.OFF)
    val minutes by repository.residentMinutes.collectAsState(15)
    val themeConfig by app.themeConfigRepository.config.collectAsState()
    val presets = resolveChatBgPresets(themeConfig.backgrounds)

    // 系统选图器选中的图片复制进应用存储，背景只引用这份副本。
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val path = withContext(Dispatchers.IO) { copyChatBackground(context, uri) }
            if (path != null) repository.setChatBackground("file:$path")
        }
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar(stringResource(R.string.tab_settings))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Choices(
                stringResource(R.string.settings_theme),
                listOf(
                    ThemeMode.SYSTEM to stringResource(R.string.theme_system),
                    ThemeMode.LIGHT to stringResource(R.string.theme_light),
                    ThemeMode.DARK to stringResource(R.string.theme_dark),
                    ThemeMode.CUSTOM to stringResource(R.string.theme_custom),
                ),
                themeMode,
            ) { scope.launch { repository.setThemeMode(it) } }
            if (themeMode == ThemeMode.CUSTOM) SeedColorField(seed) { scope.launch { repository.setThemeSeedColor(it) } }
            HorizontalDivider()

            val bgChoices = listOf("none" to stringResource(R.string.chat_bg_none)) +
                presets.map { "preset:${it.id}" to it.name } +
                listOf("file:" to stringResource(R.string.chat_bg_custom_image))
            Choices(
                stringResource(R.string.settings_chat_background),
                bgChoices,
                if (chatBg.startsWith("file:")) "file:" else chatBg,
            ) { raw ->
                if (raw == "file:") pickImage.launch("image/*") else scope.launch { repository.setChatBackground(raw) }
            }
            SwitchRow("动态背景", dynamicBg) { scope.launch { repository.setBackgroundDynamicEnabled(it) } }
            HorizontalDivider()

            Choices(
                stringResource(R.string.settings_default_home),
                listOf(
                    HomeTab.CHAT to stringResource(R.string.tab_chat),
                    HomeTab.FILES to stringResource(R.string.tab_files),
                    HomeTab.SETTINGS to stringResource(R.string.tab_settings),
                ),
                defaultHome,
            ) { scope.launch { repository.setDefaultHome(it) } }
            HorizontalDivider()

            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_model)) },
                supportingContent = { Text("供应商、模型与默认模型") },
                modifier = Modifier.clickable { modelRoute = ModelRoute.List },
            )
            HorizontalDivider()

            Choices(
                stringResource(R.string.settings_resident),
                listOf(
                    ResidentMode.OFF to stringResource(R.string.resident_off),
                    ResidentMode.ALWAYS to stringResource(R.string.resident_always),
                    ResidentMode.TIMED to stringResource(R.string.resident_timed),
                ),
                resident,
            ) { scope.launch { repository.setResidentMode(it) } }
            if (resident == ResidentMode.TIMED) MinutesField(minutes) { scope.launch { repository.setResidentMinutes(it) } }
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

/** 标题 + 一排可横向滚动的单选 chip。 */
@Composable
private fun <T> Choices(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (value, label) ->
                FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
            }
        }
    }
}

@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(checked, onValueChange = onChange),
    )
}

/** 自定义主题的种子色：输入 6 位十六进制 RGB，合法时立即保存。 */
@Composable
private fun SeedColorField(seed: Long, onSeed: (Long) -> Unit) {
    var text by rememberSaveable { mutableStateOf("%06X".format(seed and 0xFFFFFF)) }
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).background(Color(seed or 0xFF000000), CircleShape))
        OutlinedTextField(
            value = text,
            onValueChange = { v ->
                text = v.removePrefix("#").take(6)
                text.takeIf { it.length == 6 }?.toLongOrNull(16)?.let { onSeed(0xFF000000 or it) }
            },
            label = { Text("种子色 #RRGGBB") },
            singleLine = true,
            modifier = Modifier.padding(start = 12.dp).fillMaxWidth(),
        )
    }
}

@Composable
private fun MinutesField(minutes: Int, onMinutes: (Int) -> Unit) {
    var text by rememberSaveable { mutableStateOf(minutes.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { v ->
            text = v.filter(Char::isDigit).take(4)
            text.toIntOrNull()?.takeIf { it > 0 }?.let(onMinutes)
        },
        label = { Text("后台保留（分钟）") },
        singleLine = true,
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
    )
}

// 换图时删掉旧副本，文件名带时间戳，使背景字符串随之变化。
private fun copyChatBackground(context: Context, uri: Uri): String? {
    val dir = File(context.filesDir, "chat_bg").apply { mkdirs() }
    dir.listFiles()?.forEach { it.delete() }
    val target = File(dir, "bg_${System.currentTimeMillis()}")
    val input = context.contentResolver.openInputStream(uri) ?: return null
    input.use { i -> target.outputStream().use { i.copyTo(it) } }
    return target.absolutePath
}
