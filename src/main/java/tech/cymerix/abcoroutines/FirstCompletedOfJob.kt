package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * Executes the given [op] and sends its [Result] to the provided Channel.
 * This is a helper for [firstCompletedOf] and handles exceptions by sending a failure.
 *
 * @param scope The [CoroutineScope] to execute the job in.
 * @param op The suspend function to execute.
 * @param channel The channel to send the result to.
 */
private suspend fun <T> firstCompletedOfJob(
    scope: CoroutineScope,
    op: suspend CoroutineScope.() -> T,
    channel: Channel<Result<T>>
): ChannelResult<Unit> = try {
    val result = Result.success(scope.op())
    // trySend never suspends; on a full or closed channel the result is dropped, reported only in
    // the returned ChannelResult.
    channel.trySend(result)
} catch (e: Exception) {
    // Errors propagate, but CancellationException is an Exception and is sent as a failure.
    val result = Result.failure<T>(e)
    channel.trySend(result)
}
