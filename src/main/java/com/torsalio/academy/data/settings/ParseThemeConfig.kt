package com.torsalio.academy.data.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 组件样式配置（theme.json 的 components，目前没有可调项）。 */
@Serializable
class ComponentsConfig {
    override fun equals(other: Any?) = other is ComponentsConfig
    override fun hashCode() = 0
}

/** appconfig/ 下 JSON 配置文件共用：未知字段忽略。 */
internal val appConfigJson = Json { ignoreUnknownKeys = true }

/** 解析 appconfig/theme.json；文件不存在或内容无效返回默认配置。 */
fun parseThemeConfig(text: String?): ThemeConfig =
    text?.let { runCatching { appConfigJson.decodeFromString<ThemeConfig>(it) }.getOrNull() } ?: ThemeConfig()
