/*
 * Turns a flow of lists into a flow of their sizes, collecting the source through
 * SizeMappingCollector only when this flow is collected.
 */
package com.galrono.voice.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SizeMappingFlow<T>(private val source: Flow<T>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(SizeMappingCollector(collector))
    }
}
