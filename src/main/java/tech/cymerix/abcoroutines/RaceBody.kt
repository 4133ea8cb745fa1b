package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Async body used by raceForSuccess: runs one competing op.
 */
private suspend fun CoroutineScope.raceBody(op: suspend CoroutineScope.() -> Any?): Any? = op()
