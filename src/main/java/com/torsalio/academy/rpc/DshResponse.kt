package com.torsalio.academy.rpc

import kotlinx.serialization.json.JsonElement

/** Answer to one request, matched by [id]; exactly one of [result] and [error] is set. */
class DshResponse(val id: Long, val result: JsonElement?, val error: DshError?)

data class DshError(val code: Int, val message: String)
