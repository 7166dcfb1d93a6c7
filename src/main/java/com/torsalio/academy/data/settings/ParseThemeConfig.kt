/*
 * Holds the lenient JSON instance shared by the appconfig parsers, and parses theme.json into
 * ThemeConfig.
 */
package com.torsalio.academy.data.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** theme.json 的 components（目前没有可调项）。 */
@Serializable
class ComponentsConfig {
    /**
     * Any two instances are equal and share a constant hash, so this field never makes two
     * ThemeConfig values differ.
     */
    override fun equals(other: Any?) = other is ComponentsConfig
    override fun hashCode() = 0
}

internal val appConfigJson = Json { ignoreUnknownKeys = true }

/** 解析 appconfig/theme.json；null 或无效时返回默认配置。 */
fun parseThemeConfig(text: String?): ThemeConfig =
    text?.let { runCatching { appConfigJson.decodeFromString<ThemeConfig>(it) }.getOrNull() } ?: ThemeConfig()
