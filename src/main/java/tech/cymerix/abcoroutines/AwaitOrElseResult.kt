package tech.cymerix.abcoroutines

import kotlinx.coroutines.Deferred

/**
 * Waits for the [Deferred] result.
 *
 * @param T The type of the result.
 * @receiver The [Deferred] to await.
 * @return The result of the [Deferred].
 */
suspend fun <T> Deferred<T>.awaitOrElseResult(): T {
    // Suspends until completion; a failed Deferred rethrows its exception here.
    return await()
}
