package tech.cymerix.abcoroutines

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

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
    // runCatching catches every Throwable; a CancellationException is rethrown when the calling
    // coroutine itself is cancelled, so the cancellation propagates instead of becoming a result.
    return runCatching {
        scope.op()
    }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
}
