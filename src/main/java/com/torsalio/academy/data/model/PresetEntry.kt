package com.torsalio.academy.data.model

import kotlinx.serialization.Serializable

/**
 * A provider preset entry. Only `id` is required; `broken` is set for presets
 * marked as not working.
 */
@Serializable
data class PresetEntry(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val trust: String? = null,
    val broken: String? = null,
    val isDefault: Boolean = false,
)
