package com.torsalio.academy.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import com.torsalio.academy.data.settings.HomeTab

/** One bottom-bar tab: its HomeTab, label and the icons for the selected and unselected states. */
data class TabInfo(
    val tab: HomeTab,
    @StringRes val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
