/*
 * Adapts a nullable StreamingState flow into a Boolean flow by wrapping each downstream collector.
 */
package com.torsalio.academy.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 [StreamingState] 流映射为“当前是否有 streaming 状态”的布尔流（非 null 即为 true）。
 */
class StreamingPresenceFlow(
    private val upstream: Flow<StreamingState?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(
        private val downstream: FlowCollector<Boolean>,
    ) : FlowCollector<StreamingState?> {
        override suspend fun emit(value: StreamingState?) {
            // Repeats are not filtered, so two non-null states in a row emit true twice.
            downstream.emit(value != null)
        }
    }
}
