/*
 * Turns the background presets from theme.json into ARGB colour lists, and decodes the stored chat
 * background setting into a ChatBackground. Whenever a value cannot be used, it falls back to no
 * background.
 */
package com.torsalio.academy.data.settings

import android.graphics.Color
import kotlinx.serialization.Serializable

/** theme.json 里的背景预设；[colors] 为 `#RRGGBB` / `#AARRGGBB`。 */
@Serializable
data class ChatBgPresetDef(
    val id: String,
    val name: String = id,
    val colors: List<String> = emptyList(),
)

/** 解析后的预设，[colors] 为 ARGB。 */
data class ChatBgPreset(val id: String, val name: String, val colors: List<Int>)

/** 丢弃无法解析的颜色，以及没有颜色的预设。 */
fun resolveChatBgPresets(config: BackgroundsConfig): List<ChatBgPreset> =
    config.presets.mapNotNull { def ->
        val colors = def.colors.mapNotNull { runCatching { Color.parseColor(it) }.getOrNull() }
        /**
         * Color.parseColor throws on text it cannot read; such colours are skipped, and a preset
         * left with none is dropped.
         */
        if (colors.isEmpty()) null else ChatBgPreset(def.id, def.name, colors)
    }

/** "none" | "file:<绝对路径>" | "preset:<id>"；其他值或找不到的预设为无背景。 */
fun parseChatBackground(raw: String, presets: List<ChatBgPreset>): ChatBackground = when {
    // The path is taken as it is; whether the file exists is not checked here.
    raw.startsWith("file:") -> ChatBackground.File(raw.removePrefix("file:"))
    // preset:ocean looks up the id ocean among the resolved presets, so a preset dropped for bad
    // colours also ends as None.
    raw.startsWith("preset:") ->
        presets.firstOrNull { it.id == raw.removePrefix("preset:") }?.let { ChatBackground.Preset(it) }
            ?: ChatBackground.None
    else -> ChatBackground.None
}
