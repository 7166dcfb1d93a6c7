/*
 * Stores per-feature model choices as one JSON object in a string preference, and reads it back as
 * a map from feature id to route.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** 某个功能（featureId）使用的 provider + 模型。 */
@Serializable
data class FeatureModelRoute(val provider: String, val model: String)

/**
 * Extra fields in stored routes are ignored.
 */
val featureModelsJson = Json { ignoreUnknownKeys = true }

/** 空或无效时返回空表。 */
fun parseFeatureModels(raw: String?): Map<String, FeatureModelRoute> =
    raw?.let { runCatching { featureModelsJson.decodeFromString<Map<String, FeatureModelRoute>>(it) }.getOrNull() }
        ?: emptyMap()

/**
 * Adapts a map collector to Preferences, so each settings snapshot is parsed afresh.
 */
internal class FeatureRoutesCollector(
    private val collector: FlowCollector<Map<String, FeatureModelRoute>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // One route missing its provider or model fails the whole decode, so every route is lost,
        // not just that one: {"a":{"provider":"p"}} gives an empty map.
        collector.emit(parseFeatureModels(value[SettingsRepository.Keys.FEATURE_MODELS]))
    }
}
