/*
 * Describes Markdown rendering settings read from appconfig/markdown.json. Every field has a
 * default, so a partial file fills the gaps, and a null or broken file yields all defaults.
 */
package com.torsalio.academy.data.settings

import kotlinx.serialization.Serializable

/** Markdown 渲染配置；颜色为 `#RRGGBB` / `#AARRGGBB`，null 表示跟随主题。 */
@Serializable
data class MarkdownConfig(
    val paragraph: ParagraphConfig = ParagraphConfig(),
    val code: CodeConfig = CodeConfig(),
    val table: TableConfig = TableConfig(),
    val formula: FormulaConfig = FormulaConfig(),
) {
    @Serializable
    data class ParagraphConfig(val lineSpacingExtraDp: Float = 4f, val lineSpacingMultiplier: Float = 1f)

    @Serializable
    data class CodeConfig(val background: String? = null, val cornerRadiusDp: Float = 8f)

    @Serializable
    data class TableConfig(val borderColor: String? = null)

    @Serializable
    data class FormulaConfig(val blockCornerRadiusDp: Float = 8f, val blockBackground: String? = null)
}

/** appconfig/markdown.json：light 加可选的 dark。 */
@Serializable
data class MarkdownConfigFile(val light: MarkdownConfig = MarkdownConfig(), val dark: MarkdownConfig? = null)

/**
 * Uses the shared appConfigJson, so unknown keys are ignored.
 */
fun parseMarkdownConfigFile(text: String?): MarkdownConfigFile =
    text?.let { runCatching { appConfigJson.decodeFromString<MarkdownConfigFile>(it) }.getOrNull() }
        ?: MarkdownConfigFile()

/**
 * There is no field-level merge: a dark block that sets only code still uses the default
 * paragraph, table and formula values, not the light ones.
 */
fun resolveMarkdownConfig(raw: MarkdownConfigFile, isDark: Boolean): MarkdownConfig =
    if (isDark) raw.dark ?: raw.light else raw.light
