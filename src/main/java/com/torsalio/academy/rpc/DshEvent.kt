package com.torsalio.academy.rpc

import kotlinx.serialization.json.JsonObject

/** A frame without "id": [data] is the whole frame, [type] and [sessionId] are read from it. */
data class DshEvent(val type: String, val sessionId: String?, val data: JsonObject)
