/*
 * Logs each collected line at debug level under one fixed tag.
 */
package com.torsalio.academy.rpc

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal object DshStderrCollector : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.d("DshStderr", value)
    }
}
