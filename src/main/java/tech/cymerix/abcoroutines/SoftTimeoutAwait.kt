package tech.cymerix.abcoroutines

import kotlinx.coroutines.Deferred

/**
 * Used by softTimeout: waits for the background deferred's result.
 */
private suspend fun softTimeoutAwait(d: Deferred<Any?>): Any? = d.await()
