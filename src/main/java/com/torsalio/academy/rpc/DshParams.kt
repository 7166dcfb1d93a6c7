package com.torsalio.academy.rpc

import kotlinx.serialization.Serializable

/** Request parameter types sent as JSON. */
object DshParams {
    /** Answer to question [questionIndex] of a question tool call. */
    @Serializable
    data class QuestionAnswer(val questionIndex: Int, val selected: List<String>, val text: String? = null)
}
