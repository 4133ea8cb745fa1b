package tech.cymerix.abcoroutines

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [block] with a [Duration] timeout, returning `null` if the
 * timeout is reached before the block completes.
 */
suspend inline fun <T> withTimeoutDurationOrNull(
    timeout: Duration,
    crossinline block: suspend CoroutineScope.() -> T
): T? = withTimeoutOrNull(timeout) { block() }

/**
 * Runs [left] and [right] concurrently and returns both results as a pair.
 */
suspend fun <A, B> zip(
    left: suspend CoroutineScope.() -> A,
    right: suspend CoroutineScope.() -> B
): Pair<A, B> = coroutineScope {
    // Both blocks start before either is awaited, so they run concurrently; if either throws,
    // coroutineScope cancels the other and rethrows that failure.
    val a = async { left() }
    val b = async { right() }
    a.await() to b.await()
}
