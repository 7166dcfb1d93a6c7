package com.torsalio.academy.ui.chat

/**
 * Markdown 按行切出的块：段落交给 Markwon，代码、表格、公式、Mermaid、图片各自绘制。
 * closed = false 表示闭合行还没到（流式输出中）。
 */
sealed class MdBlock {
    data class Paragraph(val text: String) : MdBlock()
    data class FencedCode(val language: String?, val code: String, val closed: Boolean) : MdBlock()
    data class Table(val header: List<String>, val aligns: List<CellAlign>, val rows: List<List<String>>) : MdBlock()
    data class MathBlock(val latex: String, val closed: Boolean) : MdBlock()
    data class Mermaid(val code: String, val closed: Boolean) : MdBlock()
    data class Image(val alt: String, val src: String) : MdBlock()
}

enum class CellAlign { LEFT, CENTER, RIGHT }

private val FENCE = Regex("^ {0,3}(`{3,}|~{3,})\\s*([^`\\s]*).*$")
private val TABLE_DELIMITER = Regex("^\\s*\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?\\s*$")
private val IMAGE_LINE = Regex("^\\s*!\\[([^\\]]*)]\\(\\s*<?([^\\s<>)]+)>?(\\s+\"[^\"]*\")?\\s*\\)\\s*$")
private val THEMATIC_BREAK = Regex("^ {0,3}([-*_])[ \\t]*(\\1[ \\t]*){2,}$")
private val CELL_SPLIT = Regex("(?<!\\\\)\\|")

/** 整段只是一条分隔线（---、***、___） */
fun isThematicBreakLine(text: String): Boolean = THEMATIC_BREAK.matches(text.trimEnd())

private fun cells(line: String): List<String> =
    line.trim().removePrefix("|").removeSuffix("|").split(CELL_SPLIT).map { it.trim() }

fun parseMarkdownBlocks(markdown: String): List<MdBlock> {
    val lines = markdown.lines()
    val blocks = mutableListOf<MdBlock>()
    val para = mutableListOf<String>()
    fun flush() {
        if (para.isNotEmpty()) blocks += MdBlock.Paragraph(para.joinToString("\n"))
        para.clear()
    }
    var i = 0
    // 收下第 i 行之后直到闭合行的内容，i 移到闭合行之后；没有闭合行时收到结尾，closed = false
    fun body(isEnd: (String) -> Boolean): Pair<String, Boolean> {
        val end = (i + 1 until lines.size).firstOrNull { isEnd(lines[it].trim()) }
        val text = lines.subList(i + 1, end ?: lines.size).joinToString("\n").trim('\n')
        i = (end ?: lines.size) + 1
        return text to (end != null)
    }
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        val fence = FENCE.matchEntire(line)
        val image = IMAGE_LINE.matchEntire(line)
        when {
            fence != null -> {
                flush()
                val marker = fence.groupValues[1]
                val language = fence.groupValues[2].ifEmpty { null }
                val (code, closed) = body { it.length >= marker.length && it.all { c -> c == marker[0] } }
                blocks += MdBlock.FencedCode(language, code, closed)
            }
            // 单独成行的 $$ 起止公式块；行内 $$…$$ 留在段落里由 Markwon 渲染
            t == "$$" -> {
                flush()
                val (latex, closed) = body { it == "$$" }
                blocks += MdBlock.MathBlock(latex, closed)
            }
            '|' in t && i + 1 < lines.size && '|' in lines[i + 1] && TABLE_DELIMITER.matches(lines[i + 1]) &&
                cells(t).size == cells(lines[i + 1]).size -> {
                flush()
                val header = cells(t)
                val aligns = cells(lines[i + 1]).map {
                    when {
                        it.startsWith(":") && it.endsWith(":") -> CellAlign.CENTER
                        it.endsWith(":") -> CellAlign.RIGHT
                        else -> CellAlign.LEFT
                    }
                }
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && '|' in lines[i]) {
                    val row = cells(lines[i])
                    rows += List(header.size) { row.getOrElse(it) { "" } }
                    i++
                }
                blocks += MdBlock.Table(header, aligns, rows)
            }
            image != null -> {
                flush()
                blocks += MdBlock.Image(image.groupValues[1], image.groupValues[2])
                i++
            }
            t.isEmpty() -> {
                flush()
                i++
            }
            // 分隔线单独成段（紧跟文字的 --- 是 Setext 标题，留在段内）
            isThematicBreakLine(line) && !(para.isNotEmpty() && t.all { it == '-' }) -> {
                flush()
                blocks += MdBlock.Paragraph(t)
                i++
            }
            else -> {
                para += line
                i++
            }
        }
    }
    flush()
    return blocks
}
