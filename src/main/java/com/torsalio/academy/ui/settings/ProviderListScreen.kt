/*
 * Provider list screen driven by the view model's items and disabled flows, plus the avatar
 * styling it uses. Entering the screen triggers one refresh. The arrows and the switch only write
 * settings through the view model. Tapping a row or the add action passes a ModelRoute to the
 * caller, which does the navigation.
 */
package com.torsalio.academy.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.torsalio.academy.R

/** 供应商列表：头像、Base URL、模型数、内置 / 未注册标记，启用开关与上下移动。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ProviderListScreen(vm: ModelManageViewModel, onOpen: (ModelRoute) -> Unit, onBack: () -> Unit) {
    val items by vm.items.collectAsState()
    val disabled by vm.disabled.collectAsState()
    // Keyed on Unit, so it reloads once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("模型") },
                navigationIcon = { AcademyTopBarBackIconButton(onBack) },
                actions = {
                    IconButton(onClick = { onOpen(ModelRoute.Detail("", isNew = true)) }) {
                        Icon(Icons.Default.Add, contentDescription = "添加供应商")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Item keys are provider keys, which buildItems keeps distinct, so LazyColumn keys do
            // not collide.
            itemsIndexed(items, key = { _, it -> it.key }) { index, item ->
                val marks = listOfNotNull("内置".takeIf { item.isBuiltin }, "未注册".takeIf { !item.registered }, "${item.modelCount} 个模型")
                ListItem(
                    leadingContent = { ProviderAvatar(item) },
                    headlineContent = { Text(item.displayName) },
                    supportingContent = { Text((listOfNotNull(item.baseURL) + marks.joinToString(" · ")).joinToString("\n")) },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The arrows are disabled at either end, matching moveProvider's own
                            // bounds check.
                            IconButton(onClick = { vm.moveProvider(item.key, -1) }, enabled = index > 0) {
                                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移")
                            }
                            IconButton(onClick = { vm.moveProvider(item.key, 1) }, enabled = index < items.size - 1) {
                                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移")
                            }
                            Switch(
                                checked = item.key !in disabled,
                                onCheckedChange = { vm.toggleDisabled(item.key, !it) },
                            )
                        }
                    },
                    modifier = Modifier.clickable { onOpen(ModelRoute.Detail(item.key)) },
                )
            }
        }
    }
}

/** 按 key 里的厂商名挑图标；没有图标时用底色加首字母。 */
internal fun providerAvatarStyle(key: String): ProviderAvatarStyle {
    // Matching uses lowercase substrings, so any key containing a vendor name gets that icon; the
    // first matching branch wins.
    val k = key.lowercase()
    return when {
        "deepseek" in k -> ProviderAvatarStyle(Color(0xFF4D6BFE), R.drawable.ic_provider_deepseek)
        "moonshot" in k || "kimi" in k -> ProviderAvatarStyle(Color(0xFF16191E), R.drawable.ic_provider_moonshot)
        "openai" in k -> ProviderAvatarStyle(Color(0xFF10A37F), R.drawable.ic_provider_openai)
        "qwen" in k || "dashscope" in k -> ProviderAvatarStyle(Color(0xFF615CED), R.drawable.ic_provider_qwen)
        else -> ProviderAvatarStyle(Color(0xFF607D8B))
    }
}

@Composable
private fun ProviderAvatar(item: ProviderListItem) {
    val style = providerAvatarStyle(item.key)
    Box(Modifier.size(40.dp).background(style.backgroundColor, CircleShape), contentAlignment = Alignment.Center) {
        // An icon resource takes priority over a vector. With neither, the display name's first
        // character is uppercased; for example, "my relay" shows "M".
        when {
            style.iconRes != null ->
                Icon(painterResource(style.iconRes), contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
            style.iconVector != null -> Icon(style.iconVector, contentDescription = null, tint = Color.White)
            else -> Text(item.displayName.take(1).uppercase(), color = Color.White)
        }
    }
}
