package com.torsalio.academy.data.model

import kotlinx.serialization.Serializable

/** provider 下的一个模型；[input] 为输入模态（"text"、"image"…）。 */
@Serializable
data class ModelProfile(
    val id: String,
    val name: String? = null,
    val contextWindow: Int? = null,
    val maxTokens: Int? = null,
    val input: List<String> = listOf("text"),
    val reasoningEfforts: List<String>? = null,
)
