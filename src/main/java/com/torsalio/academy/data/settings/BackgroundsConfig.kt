package com.torsalio.academy.data.settings

/** 背景配置：[active] 默认为 `"none"`，[presets] 为预设列表。 */
data class BackgroundsConfig(
    val active: String = "none",
    val presets: List<ChatBgPresetDef> = emptyList(),
)
