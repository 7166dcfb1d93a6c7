package com.torsalio.academy.data.settings

/**
 * UI 侧一揽子：原始字符串 [raw] + 预设列表 [presets]。
 */
data class ChatBackgroundUi(
    val raw: String,
    val presets: List<ChatBgPreset>,
)
