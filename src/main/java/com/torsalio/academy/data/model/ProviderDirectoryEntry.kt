package com.torsalio.academy.data.model

/**
 * A provider in the directory: key, display name and whether it is registered.
 */
data class ProviderDirectoryEntry(val key: String, val displayName: String, val registered: Boolean)
