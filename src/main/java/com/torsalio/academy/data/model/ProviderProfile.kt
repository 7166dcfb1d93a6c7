package com.torsalio.academy.data.model

import kotlinx.serialization.Serializable

/**
 * A provider profile with its models; all fields are optional.
 */
@Serializable
data class ProviderProfile(
    val displayName: String? = null,
    val api: String? = null,
    val baseURL: String? = null,
    val apiKeyEnv: String? = null,
    val models: List<ModelProfile> = emptyList(),
    val thinkingFormat: String? = null,
)
