package com.torsalio.academy.ui.chat

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.torsalio.academy.data.settings.MarkdownConfig
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.latex.JLatexMathPlugin
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin
import io.noties.markwon.syntax.Prism4jThemeDarkula
import io.noties.markwon.syntax.Prism4jThemeDefault
import io.noties.markwon.syntax.SyntaxHighlightPlugin
import io.noties.prism4j.Prism4j
import io.noties.prism4j.annotations.PrismBundle

/** Prism4j 语法集合：kapt（prism4j-bundler）据此生成 MarkdownGrammarLocator */
@PrismBundle(
    include = ["clike", "c", "cpp", "csharp", "css", "go", "java", "javascript", "json", "kotlin", "markdown",
        "markup", "python", "sql", "swift", "yaml"],
    grammarLocatorClassName = ".MarkdownGrammarLocator"
)
class MarkdownGrammars

/** 代码块与 Markwon 共用的 Prism4j：语法按语言缓存在它的 locator 里，只建一次 */
internal val markdownPrism4j: Prism4j by lazy { Prism4j(MarkdownGrammarLocator()) }

/** 配置里的颜色字符串（#RRGGBB / #AARRGGBB），空或写错时为 null */
internal fun configColor(hex: String?): Int? = hex?.takeIf { it.isNotBlank() }?.let {
    try { Color.parseColor(it) } catch (_: IllegalArgumentException) { null }
}

/** 段落、表格单元格和公式共用的 Markwon：代码高亮，LaTeX 块和行内 $$…$$（行内靠 inline-parser） */
fun buildMarkwon(context: Context, isDark: Boolean, textSizePx: Float, textColorArgb: Int, config: MarkdownConfig): Markwon {
    val prismTheme = if (isDark) Prism4jThemeDarkula.create() else Prism4jThemeDefault.create()
    val codeBackground = configColor(config.code.background)
    return Markwon.builder(context)
        .usePlugin(MarkwonInlineParserPlugin.create())
        .usePlugin(SyntaxHighlightPlugin.create(markdownPrism4j, prismTheme))
        .usePlugin(JLatexMathPlugin.create(textSizePx) { builder ->
            builder.inlinesEnabled(true)
            builder.theme().textColor(textColorArgb)
        })
        .usePlugin(object : AbstractMarkwonPlugin() {
            override fun configureTheme(builder: MarkwonTheme.Builder) {
                if (codeBackground != null) builder.codeBackgroundColor(codeBackground)
            }
        })
        .build()
}

/** 段落 TextView，行距走 View SDK 的 lineSpacing */
class MarkdownTextView(context: Context) : TextView(context) {
    fun applyLineSpacing(multiplier: Float, extraPx: Float) {
        // 值没变就不重设，免得每次 update 都重新排版
        if (lineSpacingMultiplier != multiplier || lineSpacingExtra != extraPx) setLineSpacing(extraPx, multiplier)
    }
}

/** 点到链接时交给 Markwon 的 LinkSpan，由它用浏览器打开 */
class BrowserLinkMovementMethod : LinkMovementMethod()
