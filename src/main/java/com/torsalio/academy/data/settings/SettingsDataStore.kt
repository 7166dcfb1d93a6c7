/*
 * Provides a Preferences DataStore as a Context extension; the preferencesDataStore delegate keeps
 * one instance per process for this name.
 */
package com.torsalio.academy.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "meow_settings")
