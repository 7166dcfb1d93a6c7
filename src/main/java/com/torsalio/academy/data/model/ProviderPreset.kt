package com.torsalio.academy.data.model

/**
 * A provider preset. The key is the slug of the preset's displayName.
 */
data class ProviderPreset(val displayName: String, val baseURL: String) {
    /**
     * Recomputed on every read and never stored, so equality ignores it.
     */
    val key: String get() = slug(displayName)
}
