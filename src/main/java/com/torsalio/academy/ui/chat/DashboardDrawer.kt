/*
 * Renders a right-edge panel that slides between fully visible (offset 0) and pushed off-screen by
 * its own measured width, driven by the `open` parameter and by horizontal drags. The measured
 * width feeds the drag anchors, and an `initialized` flag holds the panel invisible until its
 * first snap or opening animation. When the drag state settles at Closed while `open` is still
 * true, `onClose` reports it to the caller. The panel outline's bump follows the selected rail
 * tab's window bounds relative to the surface, falling back to default bounds and animating over
 * 450 ms.
 */
package com.torsalio.academy.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.gestures.snapTo
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Right-edge 2D panel with horizontal closed/open control.
 * Rail is embedded in the panel so it slides away together with content.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DashboardDrawer(
    open: Boolean,
    feature: DashboardFeature,
    onFeatureChange: (DashboardFeature) -> Unit,
    onClose: () -> Unit,
    modelPanel: @Composable () -> Unit,
    filesPanel: @Composable () -> Unit,
    statsPanel: @Composable () -> Unit,
    workspaceSettingsPanel: @Composable () -> Unit = {}
) {
    // Density converts the dp velocity threshold and the bump bounds to pixels.
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Zero means not yet measured, and every effect below waits for a positive value. Once set, it
    // is both the Closed anchor and the limit that `panelActive` compares against.
    var panelWidthPx by remember { mutableFloatStateOf(0f) }
    var initialized by remember { mutableStateOf(false) }

    // Remembered once, so these lambdas capture the density from the first composition. A release
    // settles on the nearer anchor past half the travel unless the fling exceeds 125 dp per
    // second.
    val dragState = remember {
        AnchoredDraggableState(
            initialValue = DrawerPos.Closed,
            positionalThreshold = { it * 0.5f },
            velocityThreshold = { with(density) { 125.dp.toPx() } },
            snapAnimationSpec = tween(300, easing = FastOutSlowInEasing),
            decayAnimationSpec = exponentialDecay(),
            confirmValueChange = { true }
        )
    }

    LaunchedEffect(panelWidthPx) {
        // Anchors follow each positive measured width and keep the current target, which is the
        // initial Closed until the first open or close below.
        if (panelWidthPx > 0) {
            dragState.updateAnchors(
                DraggableAnchors {
                    DrawerPos.Closed at panelWidthPx
                    DrawerPos.Open at 0f
                },
                dragState.targetValue
            )
            // After the first positioning, width changes only move the anchors; the `open` effect
            // below drives later moves.
            if (initialized) return@LaunchedEffect
            if (!open) {
                dragState.snapTo(DrawerPos.Closed)
                initialized = true
            } else {
                // Set before `animateTo`, which suspends until the animation ends; setting it
                // afterwards would keep the panel at alpha 0 throughout its opening slide.
                initialized = true
                dragState.animateTo(DrawerPos.Open)
            }
        }
    }

    // Programmatically open/close the panel when the external `open` flag changes.
    LaunchedEffect(open, panelWidthPx) {
        // Nothing happens until the first effect has positioned the panel. Because `initialized`
        // is not a key, the first open is animated there, not here; later width changes re-run
        // this to re-target the anchor.
        if (panelWidthPx > 0 && initialized) {
            if (open) {
                dragState.animateTo(DrawerPos.Open)
            } else {
                dragState.animateTo(DrawerPos.Closed)
            }
        }
    }

    // Any offset left of the Closed anchor counts as active. With a width of 380, an offset of
    // 379.9 is active, and 380 is not. A NaN offset compares false, so the panel is inactive
    // before anchors exist.
    val panelActive = dragState.offset < panelWidthPx

    // Only moves the drag state; the parent hears about it through the `currentValue` effect
    // below.
    val close = remember(scope) {
        { scope.launch { dragState.animateTo(DrawerPos.Closed) } }
    }

    // Notify parent when the drag finishes at the Closed position (via drag gesture or backdrop tap)
    LaunchedEffect(dragState.currentValue) {
        // Checking `open` skips the notification when the panel is already closed because the
        // parent asked for it.
        if (dragState.currentValue == DrawerPos.Closed && open) {
            onClose()
        }
    }

    // Horizontal extent of the bump, which depends only on density.
    val (bumpLeftPx, bumpRightPx) = bumpHorizontalBounds(density)

    // A feature missing from `entries` gives -1, which is coerced to the first tab.
    val initialTabIndex = DashboardFeature.entries.indexOf(feature).coerceAtLeast(0)
    val (defaultBumpTop, defaultBumpBottom) = defaultBumpBounds(initialTabIndex, density)

    var selectedTabBounds by remember { mutableStateOf<Rect?>(null) }
    var surfaceGlobalBounds by remember { mutableStateOf<Rect?>(null) }

    // Default bounds for the tab index apply until both the selected tab and the surface have
    // reported window bounds. After that, `localBumpBounds` places the tab relative to the
    // surface.
    val (bumpTop, bumpBottom) =
        if (selectedTabBounds == null || surfaceGlobalBounds == null) {
            defaultBumpTop to defaultBumpBottom
        } else {
            localBumpBounds(selectedTabBounds!!, surfaceGlobalBounds!!)
        }

    // Both edges animate with the same spec, so the bump moves as one piece when the tab changes.
    val animatedBumpTop by animateFloatAsState(
        targetValue = bumpTop,
        animationSpec = tween(durationMillis = 450, easing = FastOutSlowInEasing),
        label = "dashboardBumpTop"
    )
    val animatedBumpBottom by animateFloatAsState(
        targetValue = bumpBottom,
        animationSpec = tween(durationMillis = 450, easing = FastOutSlowInEasing),
        label = "dashboardBumpBottom"
    )

    // The keys change on every animation frame, so the shape is rebuilt each frame while the bump
    // moves.
    val fusedShape = remember(animatedBumpTop, animatedBumpBottom, bumpLeftPx, bumpRightPx) {
        FusedPanelShape(
            bumpTop = animatedBumpTop,
            bumpBottom = animatedBumpBottom,
            bumpLeft = bumpLeftPx,
            bumpRight = bumpRightPx
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Backdrop — only present while the panel is not fully closed
        if (panelActive) {
            // Taps on the empty area around the panel close it; there is no ripple because the
            // indication is null.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { close() }
                    )
            )
        }

        // Panel + embedded rail — slides together as one unit
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .fillMaxWidth(0.95f)
                .widthIn(max = 380.dp)
                .graphicsLayer {
                    // The offset is NaN until anchors are set, and is drawn as 0 then. A positive
                    // translation moves right, so Closed, at `panelWidthPx`, places the panel just
                    // past the right edge.
                    translationX = dragState.offset.takeIf { !it.isNaN() } ?: 0f
                }
                // Consume taps on the panel so they don't reach the backdrop
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = panelActive,
                    onClick = { }
                )
                .onGloballyPositioned { coordinates ->
                    val width = coordinates.size.width.toFloat()
                    // Writing only on change avoids re-running the width-keyed effects and
                    // re-setting the anchors on every layout pass.
                    if (width != panelWidthPx) {
                        panelWidthPx = width
                    }
                }
                .alpha(if (panelWidthPx > 0 && initialized) 1f else 0f)
                .anchoredDraggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    enabled = panelActive
                )
        ) {
            // Insets are applied inside the sliding box, so the surface bounds and tab bounds both
            // exclude the system bars and stay comparable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
            ) {
                // Background surface crop (shape + surface + content)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { coordinates ->
                            surfaceGlobalBounds = coordinates.boundsInWindow()
                        }
                        .clip(fusedShape)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                ) {
                    // The content's own close action uses the same animated `close`, so it also
                    // reaches the parent through the Closed-state effect.
                    DashboardPanelContent(
                        selectedFeature = feature,
                        onClose = { close() },
                        modelPanel = modelPanel,
                        filesPanel = filesPanel,
                        statsPanel = statsPanel,
                        workspaceSettingsPanel = workspaceSettingsPanel
                    )
                }

                // Rail visually connected via shape crop
                DashboardTabRail(
                    selectedFeature = feature,
                    onFeatureSelect = onFeatureChange,
                    onSelectedTabPositioned = { bounds -> selectedTabBounds = bounds },
                    modifier = Modifier.align(Alignment.TopStart)
                )
            }
        }
    }
}
