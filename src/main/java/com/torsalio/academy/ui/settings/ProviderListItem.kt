package com.torsalio.academy.ui.settings

/** A provider-level display entry. */
data class ProviderListItem(
    val key: String,
    val displayName: String,
    val baseURL: String?,
    val modelCount: Int,
    val registered: Boolean,
    val isBuiltin: Boolean,
)
