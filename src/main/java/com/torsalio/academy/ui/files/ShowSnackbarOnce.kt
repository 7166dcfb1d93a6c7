package com.torsalio.academy.ui.files

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Show the message, then auto-dismiss it after 4 seconds if it is
 * still the one on screen.
 */
suspend fun CoroutineScope.showSnackbarOnce(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    val ms = 4000L // Display duration before auto-dismiss
    // Launch a timer that auto-dismisses the snackbar
    val autoDismiss = launch {
        // Timing starts at the call, so time spent queued behind another snackbar counts toward
        // the 4 seconds.
        delay(ms) // Wait for display duration
        val current = snackbarHostState.currentSnackbarData
        // Only dismiss if this specific message is still showing
        if (current != null && current.visuals.message == msg) {
            current.dismiss()
        }
    }
    try {
        // showSnackbar suspends until the snackbar is dismissed
        snackbarHostState.showSnackbar(msg)
    } finally {
        // Cancel the timer once showSnackbar returns or fails
        autoDismiss.cancel()
    }
}
