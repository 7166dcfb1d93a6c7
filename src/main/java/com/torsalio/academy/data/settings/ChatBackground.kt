/*
 * Models a chat background as exactly one of three cases: none, a file path, or a preset.
 */
package com.torsalio.academy.data.settings

/**
 * 聊天背景 sealed 类型：无背景、文件路径或预设。
 */
sealed interface ChatBackground {
    data object None : ChatBackground
    data class File(val path: String) : ChatBackground
    data class Preset(val preset: ChatBgPreset) : ChatBackground
}
