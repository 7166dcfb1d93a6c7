/*
 * Shows the editor's preview pane and picks the view from the file name. Markdown and any other
 * file type render the editor's current text in a column that scrolls with the caller's
 * ScrollState. HTML goes to a web view that reports its scroll position as a fraction and is given
 * the stored fraction back.
 */
package com.torsalio.academy.ui.files

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.torsalio.academy.data.files.FileEntry
import com.torsalio.academy.data.files.FileRepository
import com.torsalio.academy.ui.chat.MarkdownText
import java.io.File

@Composable
internal fun FileEditorPreviewPane(
    state: EditorUiState,
    currentFile: FileEntry,
    repository: FileRepository,
    previewScroll: ScrollState,
    onHtmlScrollFraction: (Float) -> Unit,
) {
    // The branches are checked in order, so a name that passes both checks is shown as markdown.
    when {
        repository.isMarkdown(currentFile.name) ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(previewScroll)
                        .padding(16.dp),
            ) {
                // The text comes from the editor field, not from disk, so unsaved edits appear
                // here.
                MarkdownText(markdown = state.fieldValue.text, modifier = Modifier.fillMaxWidth(), false)
            }
        // The scroll callback is wrapped in remember, keyed on onHtmlScrollFraction, so the web
        // view keeps the same lambda across recompositions.
        repository.isHtmlFile(currentFile.name) ->
            HtmlWebView(
                file = File(currentFile.path),
                modifier = Modifier.fillMaxSize(),
                // Content is only handed over once it has been loaded into the editor
                htmlContent = if (state.htmlContentLoaded) state.fieldValue.text else null,
                scrollFraction = state.htmlScrollFraction,
                onScrollFractionChange = remember(onHtmlScrollFraction) { { onHtmlScrollFraction(it) } },
            )
        else ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(previewScroll)
                        .padding(16.dp),
            ) {
                // Any other file shows its raw text in monospace.
                Text(text = state.fieldValue.text, fontFamily = FontFamily.Monospace)
            }
    }
}
