package com.torsalio.academy.data.model

import kotlinx.serialization.Serializable

/** One persona and whether it is the default one. */
@Serializable
data class PersonaEntry(
    val id: String,
    val name: String = id,
    val description: String = "",
    val isDefault: Boolean = false,
)
