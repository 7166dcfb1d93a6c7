/*
 * Checks parseMarkdownBlocks, which splits markdown text into MdBlock values. The cases are fenced
 * code, math blocks, pipe tables, images, paragraphs and thematic-break lines. The boolean on
 * FencedCode and MathBlock is expected to be true only when the closing line was present, so text
 * that stops in the middle of a block yields an open block.
 */
package com.torsalio.academy.markdown

import com.torsalio.academy.ui.chat.CellAlign
import com.torsalio.academy.ui.chat.MdBlock
import com.torsalio.academy.ui.chat.isThematicBreakLine
import com.torsalio.academy.ui.chat.parseMarkdownBlocks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownBlocksTest {
    @Test
    fun fencesAndMathAreClosedOnlyWhenTheirClosingLineArrived() {
        // The blank line inside the kotlin fence stays in the code. ~~~ opens a fence with no
        // language, which is still open at the end of the input.
        assertEquals(
            listOf(
                MdBlock.FencedCode("kotlin", "val a = 1\n\nval b = 2", true),
                MdBlock.MathBlock("x^2", true),
                MdBlock.Paragraph("after"),
                MdBlock.FencedCode(null, "print(1)", false),
            ),
            parseMarkdownBlocks("```kotlin\nval a = 1\n\nval b = 2\n```\n$$\nx^2\n$$\nafter\n~~~\nprint(1)\n")
        )
        // A shorter fence inside a longer one does not close it; an unclosed $$ runs to the end.
        assertEquals(
            listOf(MdBlock.FencedCode("md", "```\nx", true), MdBlock.MathBlock("a +\nb", false)),
            parseMarkdownBlocks("````md\n```\nx\n````\n$$\na +\nb")
        )
    }

    @Test
    fun tableTakesAlignmentsAndPadsShortRows() {
        // Column alignment comes from the colons in the delimiter row. The escaped pipe stays in
        // the cell text, and the one-cell row is padded with empty strings to three columns.
        assertEquals(
            listOf(
                MdBlock.Table(
                    listOf("名称", "数量", "备注"),
                    listOf(CellAlign.LEFT, CellAlign.CENTER, CellAlign.RIGHT),
                    listOf(listOf("猫", "2", "a \\| b"), listOf("狗", "", ""))
                ),
                MdBlock.Paragraph("end"),
            ),
            parseMarkdownBlocks("| 名称 | 数量 | 备注 |\n|---|:-:|--:|\n| 猫 | 2 | a \\| b |\n| 狗 |\nend")
        )
        // Without a matching delimiter row the lines stay a paragraph.
        assertEquals(listOf(MdBlock.Paragraph("a | b\n|---|")), parseMarkdownBlocks("a | b\n|---|"))
    }

    @Test
    fun paragraphsSplitAtBlankLinesImagesAndThematicBreaks() {
        // The image line splits the paragraph around it and drops its quoted title. *** ends the
        // paragraph and stands as its own block, while --- after Title stays in that paragraph, so
        // no heading is formed. An image in running text stays part of its paragraph.
        assertEquals(
            listOf(
                MdBlock.Paragraph("one\ntwo"),
                MdBlock.Image("猫", "/sdcard/cat.png"),
                MdBlock.Paragraph("three"),
                MdBlock.Paragraph("***"),
                MdBlock.Paragraph("Title\n---"),
                MdBlock.Paragraph("see ![x](y.png) inline"),
            ),
            parseMarkdownBlocks("one\ntwo\n![猫](/sdcard/cat.png \"t\")\nthree\n***\nTitle\n---\n\nsee ![x](y.png) inline")
        )
        // Spaces between the marks are allowed, text after a dash is not, and two dashes are too
        // few.
        assertTrue(isThematicBreakLine("- - -"))
        assertFalse(isThematicBreakLine("- item"))
        assertFalse(isThematicBreakLine("--"))
    }
}
