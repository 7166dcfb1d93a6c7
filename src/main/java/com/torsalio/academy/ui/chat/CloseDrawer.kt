/*
 * Suspends the caller until the given drawer has finished closing.
 */
package com.torsalio.academy.ui.chat

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
