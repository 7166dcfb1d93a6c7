/*
 * Writes the LLM model name under LLM_MODEL exactly as given, without trimming.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setLlmModel(preferences: MutablePreferences, model: String) {
    preferences[Keys.LLM_MODEL] = model
}
