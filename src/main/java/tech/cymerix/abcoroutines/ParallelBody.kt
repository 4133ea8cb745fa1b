package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Async body used by parallel: runs one of the given blocks.
 */
private suspend fun CoroutineScope.parallelBody(it: suspend CoroutineScope.() -> Any?): Any? = it()
