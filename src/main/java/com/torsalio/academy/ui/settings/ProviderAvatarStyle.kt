/*
 * Describes a provider avatar: a background color plus an optional resource or vector icon.
 */
package com.torsalio.academy.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProviderAvatarStyle(
    val backgroundColor: Color,
    val iconRes: Int? = null,
    val iconVector: ImageVector? = null,
)
