/*
 * Passes on the size of each emitted value, cast to a list, to a wrapped Int collector.
 */
package com.galrono.voice.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class SizeMappingCollector<T>(private val collector: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as List<*>).size)
    }
}
