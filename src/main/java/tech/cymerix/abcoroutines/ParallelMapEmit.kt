package tech.cymerix.abcoroutines

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow body used by parallelMap: transforms one element and emits the result.
 */
private suspend fun FlowCollector<Any?>.parallelMapEmit(
    transform: suspend (Any?) -> Any?,
    t: Any?
) {
    // If transform throws, nothing is emitted for this element.
    val o = transform(t)
    emit(o)
}
