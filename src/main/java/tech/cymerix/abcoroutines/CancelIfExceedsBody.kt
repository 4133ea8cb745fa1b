/*
 * Calls op in the receiver scope and returns its value; any exception propagates unchanged.
 */
package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

suspend fun <T> CoroutineScope.cancelIfExceedsBody(op: suspend CoroutineScope.() -> T): T {
    return op()
}
