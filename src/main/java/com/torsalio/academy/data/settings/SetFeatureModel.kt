/*
 * Updates one feature's model route inside the JSON map kept under FEATURE_MODELS by parsing the
 * stored text, changing a single entry, then re-encoding the whole map and writing it back.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torsalio.academy.data.settings.SettingsRepository.Keys

import kotlinx.serialization.encodeToString

fun setFeatureModel(preferences: MutablePreferences, route: FeatureModelRoute?, featureId: String) {
    val current = parseFeatureModels(preferences[Keys.FEATURE_MODELS]).toMutableMap()
    // A null route deletes this feature's entry, and every other feature's entry is kept as
    // parsed.
    if (route == null) current.remove(featureId) else current[featureId] = route
    preferences[Keys.FEATURE_MODELS] = featureModelsJson.encodeToString(current)
}
