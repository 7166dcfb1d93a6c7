/*
 * Draws a tab's icon, switching between its selected and unselected vectors with a 200 ms
 * cross-fade and scaling it by an animated value the caller supplies. MainScreenTabCrossfade runs
 * Crossfade on the selected flag, and for each state it shows it builds a MainScreenTabIcon and
 * invokes it with that state. During a switch the outgoing and incoming icons are drawn at the
 * same time, each with its own isSelected.
 */
package com.torsalio.academy.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Cross-fades a tab icon between its selected and unselected form. */
internal class MainScreenTabCrossfade(
    private val selected: Boolean,
    private val info: TabInfo,
    private val iconScale: State<Float>
) {
    @Composable
    operator fun invoke() {
        Crossfade(
            targetState = selected,
            animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
            label = "tabIconMorph"
        ) { isSelected ->
            MainScreenTabIcon(info, iconScale)(isSelected)
        }
    }
}

/**
 * Picks the vector for one selection state and applies the shared scale in a graphics layer at a
 * fixed 26 dp size.
 */
internal class MainScreenTabIcon(
    private val info: TabInfo,
    private val iconScale: State<Float>
) {
    @Composable
    operator fun invoke(isSelected: Boolean) {
        val vector = if (isSelected) info.selectedIcon else info.unselectedIcon
        // The tab label doubles as the icon's content description, so both selection states read
        // the same text.
        val label = stringResource(info.labelRes)
        val modifier = Modifier.size(26.dp)
        // Scales the icon by the animated tab scale.
        val scaleLayer: GraphicsLayerScope.() -> Unit = remember(iconScale) {
            {
                // iconScale is read inside the layer block, so a scale change only redraws the
                // layer and does not recompose the icon.
                scaleX = iconScale.value
                scaleY = iconScale.value
            }
        }
        Icon(
            imageVector = vector,
            contentDescription = label,
            modifier = modifier.graphicsLayer(scaleLayer)
        )
    }
}
