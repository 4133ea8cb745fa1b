package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Async body used by softTimeout: runs op in the background.
 */
private suspend fun CoroutineScope.softTimeoutBody(op: suspend CoroutineScope.() -> Any?): Any? = op()
