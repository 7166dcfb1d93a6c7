/*
 * Closes the given drawer, suspending until it settles; call it inside a coroutine.
 */
package com.torsalio.academy.ui.chat

import androidx.compose.material3.DrawerState

suspend fun closeDrawerScrim(drawerState: DrawerState) {
    drawerState.close()
}
