package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Async body used by parallelVT: runs one of the given blocks.
 */
private suspend fun CoroutineScope.parallelVtBody(it: suspend CoroutineScope.() -> Any?): Any? = it()
