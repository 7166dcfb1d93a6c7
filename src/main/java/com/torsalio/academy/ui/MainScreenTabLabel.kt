/*
 * Shows a tab's localized label as centred text in the theme's labelMedium style, letting it wrap
 * onto at most two lines before any extra text is cut off.
 */
package com.torsalio.academy.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

internal class MainScreenTabLabel(
    private val info: TabInfo
) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(info.labelRes),
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
