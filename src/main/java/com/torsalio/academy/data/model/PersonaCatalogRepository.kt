package com.torsalio.academy.data.model

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; a second instance for this name throws.
 */
internal val Context.personaCatalogDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "meow_persona_catalog",
)
