package tech.cymerix.abcoroutines

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Worker body of mapConcurrent: transforms one element while holding a semaphore permit.
 */
private suspend fun mapConcurrentPermit(
    semaphore: Semaphore,
    transform: suspend (Any?) -> Any?,
    a: Any?
): Any? = semaphore.withPermit { transform(a) }
