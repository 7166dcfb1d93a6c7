/*
 * Parses each line as JSON and passes objects to the client's dispatch; other elements are
 * dropped, and exceptions, including dispatch's, are logged rather than rethrown.
 */
package com.torsalio.academy.rpc

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class DshLineCollector(private val client: DshRpcClient) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        try {
            val element = client.json.parseToJsonElement(value)
            if (element is JsonObject) client.dispatch(element)
        } catch (e: Exception) {
            Log.w("DshRpcClient", "bad frame: ${value.take(120)}", e)
        }
    }
}
