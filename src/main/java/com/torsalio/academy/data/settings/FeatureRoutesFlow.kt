/*
 * Each collect subscribes to the upstream Preferences flow and hands every snapshot to a
 * FeatureRoutesCollector that wraps the caller's collector, so nothing is cached between
 * collections.
 */
package com.torsalio.academy.data.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** 将 DataStore Preferences 映射为按功能模型路由表 Flow。 */
internal class FeatureRoutesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Map<String, FeatureModelRoute>> {
    override suspend fun collect(
        collector: FlowCollector<Map<String, FeatureModelRoute>>,
    ) {
        upstream.collect(FeatureRoutesCollector(collector))
    }
}
