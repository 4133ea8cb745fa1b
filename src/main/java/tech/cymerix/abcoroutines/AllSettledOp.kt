package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the given [op] in [scope], returning a [Result] that captures
 * success or failure.
 *
 * @param scope The [CoroutineScope] the [op] runs in.
 * @param op The suspend function to execute.
 * @param T The type of the result.
 * @return A [Result] containing either success with the result or failure with
 *     the exception.
 */
internal suspend fun <T> allSettledOp(
    scope: CoroutineScope,
    op: suspend CoroutineScope.() -> T
): Result<T> {
    // runCatching catches every Throwable, CancellationException included, so a cancelled op
    // returns as a failure instead of propagating.
    return runCatching {
        scope.op()
    }
}
