package com.torsalio.academy.data.settings

import kotlinx.serialization.Serializable

/** 背景配置：[active] 默认为 `"none"`，[presets] 为预设列表。 */
@Serializable
data class BackgroundsConfig(
    val active: String = "none",
    val presets: List<ChatBgPresetDef> = emptyList(),
)
