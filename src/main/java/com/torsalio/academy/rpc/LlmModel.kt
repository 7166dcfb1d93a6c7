package com.torsalio.academy.rpc

import kotlinx.serialization.Serializable

/** A provider's model, as sent to the runtime. */
@Serializable
data class LlmModelInput(
    val id: String,
    val name: String? = null,
    val contextWindow: Int? = null,
    val maxTokens: Int? = null,
    val input: List<String> = listOf("text"),
    val reasoningEfforts: List<String>? = null,
)

/** A model listed by a provider's endpoint. */
data class LlmModelInfo(val id: String, val name: String?, val inputModalities: List<String>)
