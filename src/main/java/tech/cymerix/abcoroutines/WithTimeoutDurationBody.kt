package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Body passed to withTimeout by withTimeoutDuration: runs the given block.
 */
public suspend fun CoroutineScope.withTimeoutDurationBody(block: suspend CoroutineScope.() -> Any?): Any? {
    // The block runs with this scope as receiver; its exceptions propagate unchanged.
    return block()
}
