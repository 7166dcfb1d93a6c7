/*
 * Renders a Markdown string as a vertical stack of Compose blocks, picking a renderer for each
 * block type. The input is split into blocks by parseMarkdownBlocks. Paragraphs go through a
 * shared Markwon instance into a MarkdownTextView. Code, tables, math, Mermaid and images each go
 * to their own composable. While streaming, a coroutine copies the newest text into local state
 * every 50 ms, and only that copy is parsed. Fenced Mermaid, math and Mermaid blocks appear as
 * plain code until their closing delimiter arrives.
 */
package com.torsalio.academy.ui.chat

import android.util.TypedValue
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.settings.MarkdownConfig
import com.torsalio.academy.data.settings.resolveMarkdownConfig
import com.torsalio.academy.ui.theme.LocalDarkTheme
import io.noties.markwon.Markwon
import kotlinx.coroutines.delay

/** 流式渲染间隔（毫秒），不预设等待时间 */
private const val STREAMING_RENDER_INTERVAL_MS = 50L

/** AndroidView update 中缓存上次渲染的原始 Markdown，避免每帧重复解析 */
private const val TAG_MARKDOWN_TEXT = 0x4D44574F

/**
 * Markdown 文本绘制组件
 *
 * 流式输出策略：有内容就显示，不预设等待时间。
 * 按行分块解析，段落文字通过 Markwon TextView 渲染；
 * 代码围栏中的 Mermaid 图、数学公式、Mermaid 块在闭合符号到达前以代码块形式显示，闭合后再绘制。
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    streaming: Boolean = false,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    val context = LocalContext.current
    val isDark = LocalDarkTheme.current
    val textColorArgb = textColor.toArgb()
    // Keyed only on context, so this stays at 15 sp in pixels for this context and matches the
    // textSize set on each paragraph view.
    val textSizePx = remember(context) {
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            15f, // sp
            context.resources.displayMetrics
        )
    }
    // Requires the application object to be MeowAcademyApp, otherwise this cast throws.
    val app = context.applicationContext as MeowAcademyApp
    val configRaw by app.markdownConfigRepository.config.collectAsState()
    // The stored config is resolved against the current theme, so switching dark mode yields a new
    // config and, through it, a new Markwon below.
    val config = remember(configRaw, isDark) { resolveMarkdownConfig(configRaw, isDark) }

    // Any change to theme, size, text colour or config rebuilds Markwon, which in turn invalidates
    // every paragraph's remembered parse.
    val markwon = remember(context, isDark, textSizePx, textColorArgb, config) {
        buildMarkwon(context, isDark, textSizePx, textColorArgb, config)
    }

    // 流式场景下仅控制渲染帧率（无额外延迟）
    var rendered by remember { mutableStateOf(markdown) }
    // Lets the polling loop read the newest markdown without restarting the effect on every new
    // chunk.
    val latestMarkdown by rememberUpdatedState(markdown)

    if (streaming) {
        // Keyed on Unit, the loop starts once when streaming becomes true and is cancelled when
        // streaming turns false and this branch leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                // 帧率控制：有内容就更新，不预设等待时间
                rendered = latestMarkdown
                delay(STREAMING_RENDER_INTERVAL_MS)
            }
        }
    }

    // Non-streaming input bypasses the poll, so the final text shows at once instead of up to 50
    // ms late.
    val displayed = if (streaming) rendered else markdown

    // Parsing reruns only when the displayed string changes, at most once per 50 ms tick while
    // streaming.
    val blocks = remember(displayed) { parseMarkdownBlocks(displayed) }

    Column(modifier = modifier) {
        for (block in blocks) {
            // Each child is keyed by its block value, so a block that compares equal across
            // re-parses keeps its composition state while the tail grows.
            key(block) {
                when (block) {
                    is MdBlock.Paragraph -> ParagraphBlock(
                        block.text,
                        markwon,
                        isDark,
                        textColorArgb,
                        config.paragraph
                    )

                    is MdBlock.FencedCode -> {
                        // A fence labelled mermaid in any letter case becomes a diagram, but only
                        // once the fence is closed.
                        if (block.language.equals("mermaid", ignoreCase = true)) {
                            if (block.closed) {
                                MermaidBlock(block.code, isDark = isDark, config = config)
                            } else {
                                CodeBlockCompose(block.language, block.code, isDark = isDark, config = config)
                            }
                        } else {
                            CodeBlockCompose(block.language, block.code, isDark = isDark, config = config)
                        }
                    }

                    is MdBlock.Table -> MarkdownTable(
                        StreamingTable(block.header, block.aligns, block.rows),
                        isDark = isDark,
                        config = config,
                        markwon = markwon
                    )

                    is MdBlock.MathBlock -> {
                        if (block.closed) {
                            MathBlockCompose(block.latex, config = config, markwon = markwon)
                        } else {
                            // The opening $$ is put back in front of the unfinished formula so the
                            // partial block still reads as math source.
                            CodeBlockCompose(null, "$$\n${block.latex}", isDark = isDark, config = config)
                        }
                    }

                    is MdBlock.Mermaid -> {
                        if (block.closed) {
                            MermaidBlock(block.code, isDark = isDark, config = config)
                        } else {
                            CodeBlockCompose("mermaid", block.code, isDark = isDark, config = config)
                        }
                    }

                    is MdBlock.Image -> ImageBlock(block.alt, block.src, config)
                }
            }
        }
    }
}

/**
 * Draws one paragraph with a MarkdownTextView. The parse is remembered per text, theme and
 * renderer, and the view skips rebinding when it gets the same parse.
 */
@Composable
private fun ParagraphBlock(
    text: String,
    markwon: Markwon,
    isDark: Boolean,
    textColorArgb: Int,
    lineSpacing: MarkdownConfig.ParagraphConfig,
    modifier: Modifier = Modifier
) {
    val parsed = remember(text, isDark, markwon) {
        markwon.toMarkdown(text)
    }

    // 分隔线段落：TextView 占满父容器宽度
    val fillWidth = remember(text) { isThematicBreakLine(text) }

    // 行距改用 View SDK lineSpacing 控制
    val density = LocalDensity.current
    // Converts the configured extra spacing from dp to pixels, as the View line-spacing API takes
    // pixels.
    val lineSpacingExtraPx = with(density) { lineSpacing.lineSpacingExtraDp.dp.toPx() }

    val effectiveModifier = if (fillWidth) {
        modifier.fillMaxWidth()
    } else {
        modifier
    }

    AndroidView(
        modifier = effectiveModifier,
        factory = { ctx ->
            MarkdownTextView(ctx).apply {
                // The default unit is sp, so this matches the 15 sp size given to Markwon.
                textSize = 15f
                setTextIsSelectable(true)
                // A movement method is needed for link spans in the text to respond to taps.
                movementMethod = BrowserLinkMovementMethod()
            }
        },
        update = { tv ->
            tv.setTextColor(textColorArgb)
            // 行距：MarkdownConfig.lineSpacingMultiplier → View SDK lineSpacing
            tv.applyLineSpacing(lineSpacing.lineSpacingMultiplier, lineSpacingExtraPx)
            // 缓存解析结果：只有文本或渲染器变化时才重新设置，避免每次 recomposition 重复渲染
            if (tv.getTag(TAG_MARKDOWN_TEXT) !== parsed) {
                // The reference check works because parsed is remembered: the same object means
                // text, theme and renderer are unchanged, so recompositions for colour or spacing
                // alone do not re-render spans.
                markwon.setParsedMarkdown(tv, parsed)
                tv.setTag(TAG_MARKDOWN_TEXT, parsed)
            }
        }
    )
}
