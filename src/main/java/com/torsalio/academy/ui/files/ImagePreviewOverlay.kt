/*
 * Full-screen black overlay that decodes an image file and shows it scaled to fit, with a
 * translucent top bar that holds the name and a close button. A failed decode, including a null
 * result from BitmapFactory, falls back to a centered error message. The system back gesture and
 * the close button both call the same onClose callback.
 */
package com.torsalio.academy.ui.files

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File

/** Shows an image file over the whole tab, with its name and a close button. */
@Composable
fun ImagePreviewOverlay(file: File, name: String, onClose: () -> Unit) {
    // remember is keyed on file, so decoding runs on first composition and again only when the
    // file changes. runCatching turns a decode exception into null, so the fallback text is shown
    // instead of crashing.
    val bitmap = remember(file) { runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull() }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (bitmap != null) {
            Image(bitmap, contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            Text("无法显示此图片", color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        Row(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(name, color = Color.White, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }
        }
    }
}
