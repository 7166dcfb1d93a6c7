/*
 * Renders a LaTeX formula as a rounded, tinted block with a copy button above it. Corner radius
 * and background come from MarkdownConfig. The formula is parsed by Markwon once per latex string,
 * and the resulting spans are shown in a classic TextView hosted through AndroidView.
 */
package com.torsalio.academy.ui.chat

import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torsalio.academy.data.settings.MarkdownConfig
import io.noties.markwon.Markwon
import android.graphics.Color as AndroidColor

/**
 * 数学公式块的 Compose 渲染组件
 * 公式块使用 Column + 圆角裁剪，背景色取自配置
 */
@Composable
fun MathBlockCompose(
    latex: String,
    modifier: Modifier = Modifier,
    config: MarkdownConfig,
    markwon: Markwon
) {
    // 使用 Column 容器：内部 AndroidView 渲染 LaTeX，外部用 clip 裁剪实现圆角
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(config.formula.blockCornerRadiusDp.dp))
            .background(parseColor(config.formula.blockBackground) ?: Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 复制按钮行
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button copies the raw LaTeX source, not the rendered spans.
            CopyButton(
                text = latex,
                tint = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)
            )
        }

        // AndroidView 渲染 LaTeX 公式
        val spanned = remember(latex) {
            // The source is placed between lines of $$, so Markwon receives a $$-delimited block.
            // Keying remember on latex means parsing reruns only when the formula text changes,
            // not on every recomposition.
            markwon.toMarkdown("$\$\n$latex\n$\$")
        }

        // factory builds the TextView once. update applies the parsed spans to that same view.
        AndroidView(
            factory = { context ->
                TextView(context).apply {
                    // This value is in sp, the unit TextView uses by default.
                    textSize = 15f
                    setTextIsSelectable(true)
                }
            },
            update = { view ->
                markwon.setParsedMarkdown(view, spanned)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp)
        )
    }
}

/**
 * A null or blank hex returns null, so the caller falls back to transparent.
 */
private fun parseColor(hex: String?): Color? = hex?.takeIf { it.isNotBlank() }?.let {
    // Malformed strings make parseColor throw IllegalArgumentException, which becomes null here. A
    // value such as "#1A000000" yields black at alpha 0x1A.
    try { Color(AndroidColor.parseColor(it)) } catch (_: IllegalArgumentException) { null }
}
