package tech.cymerix.abcoroutines

import kotlinx.coroutines.Deferred

/**
 * Waits for the [Deferred] result.
 *
 * @param T The type of the result.
 * @receiver The [Deferred] to await.
 * @return The result of the computation.
 */
suspend fun <T> Deferred<T>.awaitOrCancelResult(): T {
    // Rethrows the Deferred's exception, or CancellationException if it was cancelled.
    return await()
}
