/*
 * Writes the LLM provider string under LLM_PROVIDER exactly as given, without trimming.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setLlmProvider(preferences: MutablePreferences, provider: String) {
    preferences[Keys.LLM_PROVIDER] = provider
}
