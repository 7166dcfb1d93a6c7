/*
 * Compose renderers for Markdown blocks: highlighted code with a copy button, tables laid out as a
 * grid of Markwon-rendered cells, local images, and Mermaid diagrams drawn in a WebView. Colors
 * and corner radii come from MarkdownConfig, falling back to theme values when configColor gives
 * null. MermaidBlock falls back to CodeBlockCompose when its script asset is absent.
 */
package com.torsalio.academy.ui.chat

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.torsalio.academy.data.settings.MarkdownConfig
import io.noties.markwon.Markwon
import io.noties.markwon.syntax.Prism4jSyntaxHighlight
import io.noties.markwon.syntax.Prism4jThemeDarkula
import io.noties.markwon.syntax.Prism4jThemeDefault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 复制按钮：把 text 放进剪贴板 */
@Composable
fun CopyButton(text: String, tint: Color) {
    val context = LocalContext.current
    IconButton(
        onClick = {
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("markdown", text))
        },
        modifier = Modifier.size(32.dp)
    ) {
        Icon(Icons.Outlined.ContentCopy, contentDescription = "复制", tint = tint, modifier = Modifier.size(16.dp))
    }
}

/** 代码块：标题行是语言名和复制按钮，代码经 Prism4j 高亮，过宽时横向滚动 */
@Composable
fun CodeBlockCompose(language: String?, code: String, isDark: Boolean, config: MarkdownConfig) {
    // The theme is rebuilt only when dark mode changes, and highlighting runs again only when
    // language, code or theme change.
    val theme = remember(isDark) { if (isDark) Prism4jThemeDarkula.create() else Prism4jThemeDefault.create() }
    val highlighted = remember(language, code, theme) {
        Prism4jSyntaxHighlight.create(markdownPrism4j, theme).highlight(language, code)
    }
    // The language label and the copy icon use the theme's text color at 60% opacity.
    val labelColor = Color(theme.textColor()).copy(alpha = 0.6f)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(config.code.cornerRadiusDp.dp))
            .background(Color(configColor(config.code.background) ?: theme.background()))
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(language.orEmpty(), Modifier.weight(1f), labelColor, style = MaterialTheme.typography.labelSmall)
            CopyButton(text = code, tint = labelColor)
        }
        AndroidView(
            factory = { TextView(it).apply { textSize = 13f; typeface = Typeface.MONOSPACE; setTextIsSelectable(true) } },
            update = { it.setTextColor(theme.textColor()); it.text = highlighted },
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
        )
    }
}

/** 表格内容：表头、各列对齐、数据行（每行与表头同列数） */
@Immutable
data class StreamingTable(val header: List<String>, val aligns: List<CellAlign>, val rows: List<List<String>>)

/** 表格：单元格由 Markwon 渲染；列宽取该列最宽的单元格（有上限），行高取该行最高的，过宽时横向滚动 */
@Composable
fun MarkdownTable(table: StreamingTable, isDark: Boolean, config: MarkdownConfig, markwon: Markwon) {
    /**
     * Uses the configured border color, otherwise a grey picked by dark mode.
     */
    val border = configColor(config.table.borderColor)?.let { Color(it) }
        ?: if (isDark) Color(0xFF555555) else Color(0xFFCCCCCC)
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    /**
     * The column count comes from the header. Every row must have exactly this many cells, because
     * the measurables are indexed r * cols + c.
     */
    val cols = table.header.size
    val rows = listOf(table.header) + table.rows
    Layout(
        content = {
            rows.forEachIndexed { r, row ->
                row.forEachIndexed { c, cell ->
                    val cellModifier = Modifier.border(0.5.dp, border)
                        .background(if (r == 0) border.copy(alpha = 0.25f) else Color.Transparent)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                    AndroidView(factory = { TextView(it) }, modifier = cellModifier, update = { view ->
                        view.textSize = 14f
                        view.setTextColor(textColor)
                        if (r == 0) view.setTypeface(null, Typeface.BOLD)
                        view.gravity = when (table.aligns.getOrNull(c)) {
                            CellAlign.CENTER -> Gravity.CENTER_HORIZONTAL
                            CellAlign.RIGHT -> Gravity.END
                            else -> Gravity.START
                        }
                        markwon.setMarkdown(view, cell)
                    })
                }
            }
        },
        modifier = Modifier.padding(vertical = 4.dp).horizontalScroll(rememberScrollState())
    ) { measurables, _ ->
        val cell = { r: Int, c: Int -> measurables[r * cols + c] }
        // A column is as wide as its widest cell's max intrinsic width, capped at 240 dp.
        val widths = IntArray(cols) { c ->
            rows.indices.maxOf { r -> cell(r, c).maxIntrinsicWidth(Constraints.Infinity).coerceAtMost(240.dp.roundToPx()) }
        }
        // A row is as tall as its tallest cell laid out at its column's width, so text wrapped by
        // the cap is counted.
        val heights = IntArray(rows.size) { r -> (0 until cols).maxOf { c -> cell(r, c).minIntrinsicHeight(widths[c]) } }
        // Cell i is in row i / cols and column i % cols, and is measured at exactly that size.
        val placeables = measurables.mapIndexed { i, m -> m.measure(Constraints.fixed(widths[i % cols], heights[i / cols])) }
        // The incoming constraints are ignored; the grid's size is the sum of the widths and
        // heights, and horizontalScroll takes the extra width.
        layout(widths.sum(), heights.sum()) {
            placeables.forEachIndexed { i, p ->
                p.place(widths.take(i % cols).sum(), heights.take(i / cols).sum())
            }
        }
    }
}

/** 只读本地图片：content:/file: URI 或绝对路径；网络图片不下载 */
private fun loadLocalImage(context: Context, src: String): Bitmap? = when (Uri.parse(src).scheme) {
    "content", "file" -> context.contentResolver.openInputStream(Uri.parse(src))?.use(BitmapFactory::decodeStream)
    // A plain path such as /data/x.png has no scheme and is decoded as a file; http and any other
    // scheme give null.
    null -> BitmapFactory.decodeFile(src)
    else -> null
}

/** 图片块：读得到就显示图片，否则显示替代文字 */
@Composable
fun ImageBlock(alt: String, src: String, config: MarkdownConfig) {
    val context = LocalContext.current
    // Loads on the IO dispatcher and restarts when src changes; any exception gives null.
    val bitmap by produceState<ImageBitmap?>(null, src) {
        value = withContext(Dispatchers.IO) { runCatching { loadLocalImage(context, src)?.asImageBitmap() }.getOrNull() }
    }
    val modifier = Modifier.padding(vertical = 4.dp)
    // Until the bitmap has loaded, or when it can't be read, the alt text shows, or src when alt
    // is blank.
    bitmap?.let { Image(it, alt, modifier.clip(RoundedCornerShape(config.code.cornerRadiusDp.dp))) }
        ?: Text(alt.ifBlank { src }, modifier, MaterialTheme.colorScheme.outline)
}

/** 构建时从 npm 的 mermaid 包取出、打进 assets 的脚本 */
private const val MERMAID_ASSET = "mermaid.min.js"

/** Mermaid 图：WebView 加载 assets 里的 mermaid 脚本绘制；脚本不在时按代码块显示 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MermaidBlock(code: String, isDark: Boolean, config: MarkdownConfig) {
    val context = LocalContext.current
    // Checks for the asset once, by opening and closing it.
    val hasScript = remember { runCatching { context.assets.open(MERMAID_ASSET).close() }.isSuccess }
    if (!hasScript) return CodeBlockCompose("mermaid", code, isDark = isDark, config = config)
    // & is replaced first, so the entities added for < and > aren't escaped again; the diagram
    // source stays literal text inside the pre block that mermaid reads.
    val escaped = code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val html = "<body style=\"margin:0\"><pre class=\"mermaid\">$escaped</pre><script src=\"$MERMAID_ASSET\"></script>" +
        "<script>mermaid.initialize({startOnLoad:true,theme:'${if (isDark) "dark" else "default"}'})</script></body>"
    AndroidView(
        factory = { WebView(it).apply { settings.javaScriptEnabled = true; setBackgroundColor(0) } },
        update = { it.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}
