package com.torsalio.academy.rpc

import com.torsalio.academy.data.model.ModelProfile

/** A provider's model, as sent to the runtime: the same fields as the stored [ModelProfile]. */
typealias LlmModelInput = ModelProfile

/** A model listed by a provider's endpoint. */
data class LlmModelInfo(val id: String, val name: String?, val inputModalities: List<String>)
