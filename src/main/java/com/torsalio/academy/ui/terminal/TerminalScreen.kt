/*
 * Shows a terminal backed by one `sh` process and wires its pipes to Compose state. A
 * `LaunchedEffect` starts the shell on the IO dispatcher and keeps it in `shell`. It then reads
 * the shell's merged output line by line and appends each line to `output` on the main thread.
 * `send` echoes the typed line into `output` and writes it to the shell's stdin. Leaving
 * composition destroys the process, and every change to `output` scrolls the text to the bottom.
 */
package com.torsalio.academy.ui.terminal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.ui.components.AppTopBar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Full-screen terminal: one `sh` in [initialDir] (else the workspace); typed lines go to its stdin. */
@Composable
fun TerminalScreen(initialDir: String?, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as MeowAcademyApp
    var output by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var shell by remember { mutableStateOf<Process?>(null) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    BackHandler(onBack = onBack)

    LaunchedEffect(initialDir) {
        // When no directory is given, the workspace path comes from the first value the settings
        // flow emits. `mkdirs` runs because `ProcessBuilder.start` throws if the working directory
        // does not exist.
        val dir = File(initialDir ?: app.settingsRepository.workspacePath.first()).apply { mkdirs() }
        val process = withContext(Dispatchers.IO) {
            // Merging stderr into stdout lets the single reader below show error messages in order
            // with normal output.
            ProcessBuilder("sh").directory(dir).redirectErrorStream(true).start()
        }
        shell = process
        // This read blocks until the shell's output stream ends. `runCatching` swallows the IO
        // error raised when the stream closes under it, for example after `destroy`. Each line
        // switches to the main thread because `output` is Compose state.
        withContext(Dispatchers.IO) {
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) withContext(Dispatchers.Main) { output += line + "\n" }
                }
            }
        }
        // Appended once, after the read loop above finishes.
        output += "[已退出]\n"
    }
    // Keyed on `Unit`, so it runs only when the screen leaves composition; it reads whatever
    // process `shell` holds at that moment.
    DisposableEffect(Unit) { onDispose { shell?.destroy() } }
    // Keyed on `output`, so each appended line scrolls to the end.
    LaunchedEffect(output) { scroll.animateScrollTo(scroll.maxValue) }

    // The field is cleared and the line is echoed even before the shell exists; only the write is
    // skipped when `shell` is still null.
    fun send() {
        val line = command
        command = ""
        output += "$ $line\n"
        val process = shell ?: return
        // The write runs on IO because a pipe write can block. The trailing newline ends the
        // command for `sh`, and `flush` delivers it at once instead of leaving it buffered.
        scope.launch(Dispatchers.IO) {
            runCatching { process.outputStream.apply { write("$line\n".toByteArray()); flush() } }
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        AppTopBar("终端") {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        }
        Text(
            output,
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(8.dp),
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = command,
                onValueChange = { command = it },
                modifier = Modifier.weight(1f).padding(8.dp),
                placeholder = { Text("输入命令") },
                singleLine = true,
            )
            IconButton(onClick = { send() }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "执行") }
        }
    }
}
