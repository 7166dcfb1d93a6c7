/*
 * Stores the LLM API key with leading and trailing whitespace trimmed off.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

fun setLlmApiKey(preferences: MutablePreferences, apiKey: String) {
    preferences[Keys.LLM_API_KEY] = apiKey.trim()
}
