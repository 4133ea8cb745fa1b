package tech.cymerix.abcoroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Coroutine-related extension functions and utility helpers.
 *
 * Naming: functions use small, descriptive verbs that make caller intent explicit
 * (e.g. retry {}, cancelIfExceeds {}, softTimeout {}). This makes the call-site readable
 * and discoverable.
 *
 * File layout: sections are grouped in this order so you can scan predictably for the
 * API you need:
 *  1) Core timeouts
 *  2) Bounded parallelism
 *  3) Parallel fan-out (coroutine)
 *  4) Parallel fan-out (Loom / virtual threads)
 *  5) Race / first-completed / cancellation
 *  6) Results & aggregation (allSettled, Result helpers)
 *  7) Retry helpers
 *  8) Channels / backpressure helpers
 *  9) Deferred utilities
 * 10) Flow helpers
 *
 * Behavior / error notes:
 *  - Cancellation: functions that implement “timeouts” use coroutine cancellation under the hood.
 *    After withTimeout the call-site should treat the operation as cancelled; use softTimeout
 *    if you'd prefer a fallback instead of an exception.
 *  - Exceptions: detailed rules are per-function. Important rules:
 *      * Result-returning helpers (allSettled, allSettledVT, zipResult) capture thrown throwables as Result failures.
 *      * CancellationException is always rethrown (never swallowed) from retry* helpers.
 *
 *
 */

/* ---------------------------
   1) Core timeouts
   --------------------------- */

suspend inline fun <T> withTimeoutDuration(timeout: Duration, crossinline block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.withTimeout(timeout.inWholeMilliseconds) { block() }

/**
 * Runs [block] with a [Duration] timeout, returning `null` if the
 * timeout is reached before the block completes.
 */
suspend inline fun <T> withTimeoutDurationOrNull(
    timeout: Duration,
    crossinline block: suspend CoroutineScope.() -> T
): T? = withTimeoutOrNull(timeout) { block() }

/**
 * Cancel the given [op] if it does not complete within [timeout].
 *
 * Returns:
 *  - the operation's result if it completes before the timeout
 *  - null if the operation was cancelled because of the timeout
 *
 * Notes:
 *  - On timeout the underlying child coroutine is cancelled and the function returns null.
 *  - If the operation completes exactly at the timeout boundary, the operation result may win,
 *    but callers should not rely on deterministic behavior at the boundary.
 *  - If you want a fallback value instead of null use [softTimeout] / [cancelIfExceedsOrElse].
 *
 * Side effects:
 *  - Cancels the child coroutine on timeout. This may leave partially-consumed resources for the
 *    caller to cleanup (use `try/finally` inside [op] if required).
 */
suspend fun <T> cancelIfExceeds(timeout: Duration, op: suspend CoroutineScope.() -> T): T? = coroutineScope {
    // DEFAULT start schedules op immediately, so it runs while the timeout is counted. Timing out
    // only stops the await. The explicit cancel is what stops op, so coroutineScope does not wait
    // for it to finish normally.
    val deferred = async(start = CoroutineStart.DEFAULT) { op() }
    // return op result or null if timed out; on timeout the still-running deferred is cancelled
    withTimeoutOrNull(timeout.inWholeMilliseconds) { deferred.await() } ?: run { deferred.cancel(); null }
}


/**
 * Cancel the given [op] if it does not complete within [timeout], otherwise return [fallback] result.
 *
 * Returns:
 *  - If [op] completes before [timeout] -> returns the op result.
 *  - If timed out -> cancels the op and returns the value produced by [fallback] (calls it once).
 *
 * Notes:
 *  - The timeout is cooperative; if [op] ignores cancellation it will keep running, consistent with the same caveat as [cancelIfExceeds].
 *  - This behaves like "soft timeout" rather than hard preemption.
 */
suspend fun <T> cancelIfExceedsOrElse(
    timeout: Duration,
    fallback: () -> T,
    op: suspend CoroutineScope.() -> T
): T = coroutineScope {
    val deferred = async(start = CoroutineStart.DEFAULT) { op() }
    // fallback is called only after cancellation of op has been requested. It is not a suspend
    // function and is called at most once.
    withTimeoutOrNull(timeout.inWholeMilliseconds) { deferred.await() } ?: run { deferred.cancel(); fallback() }
}


/**
 * Soft timeout: return [fallback] if the operation is slow; the slow operation is cancelled.
 */
suspend fun <T> softTimeout(
    timeout: Duration,
    fallback: () -> T,
    op: suspend CoroutineScope.() -> T
): T = coroutineScope {
    val deferred = async(start = CoroutineStart.DEFAULT) { op() }
    // The timeout bounds only the wait on deferred; cancelling the slow op happens on the next
    // line.
    val result = withTimeoutOrNull(timeout.inWholeMilliseconds) { deferred.await() }
    result ?: run { deferred.cancel(); fallback() }
}

/**
 * Run [block] with a timeout derived from an absolute wall-clock deadline.
 *
 * Returns:
 *  - the block result if the block completes before [deadlineMillis].
 *
 * Rules:
 *  - Throws CancellationException("Deadline passed") if the deadline has already passed.
 *  - Exceptions thrown by the block are rethrown; exceeding the deadline throws the withTimeout cancellation.
 */
suspend fun <T> withDeadline(deadlineMillis: Long, block: suspend CoroutineScope.() -> T): T {
    // remaining is measured against System.currentTimeMillis(), so deadlineMillis is epoch
    // milliseconds and wall-clock adjustments shift it. Example: a deadline 5000 ms ahead gives
    // withTimeout(5000).
    val remaining = deadlineMillis - System.currentTimeMillis()
    // A deadline equal to the current time counts as passed, and block is never started.
    if (remaining <= 0) throw CancellationException("Deadline passed")
    return kotlinx.coroutines.withTimeout(remaining) { block() }
}

/* ---------------------------
   2) Bounded parallelism
   --------------------------- */

/**
 * Map [this] collection to results using [transform], but limit concurrency to [concurrency].
 *
 * Returns:
 *  - a `List<B>` with results in the same order as the original collection (order is preserved).
 *
 * Behavior:
 *  - Each element is processed in its own coroutine, and concurrency is limited via a Semaphore.
 *  - All operations are started as children of this coroutineScope; awaiting is done and results returned in input order.
 *
 * Error semantics / cancellation:
 *  - Exceptions from [transform] will be propagated when awaiting (i.e. when mapConcurrent completes).
 *  - If any child throws, sibling coroutines will be cancelled as the coroutineScope propagates failures.
 *  - To capture per-item errors (allSettled behavior), wrap transform in runCatching and return Result.
 */
suspend fun <A, B> Iterable<A>.mapConcurrent(
    concurrency: Int,
    transform: suspend (A) -> B
): List<B> {
    // A concurrency below 1 throws IllegalArgumentException before any element is started.
    require(concurrency >= 1)
    return coroutineScope {
        val sem = Semaphore(concurrency)
        // One coroutine is created per element up front, and the semaphore only bounds how many
        // are inside transform at once. Example: 10 items with concurrency 3 give 10 coroutines,
        // with at most 3 transforms running. Empty input yields an empty list.
        this@mapConcurrent.map { a ->
            async { sem.withPermit { transform(a) } }
        }.awaitAll()
    }
}

/**
 * Execute [action] for each element in [this], running concurrently up to [concurrency].
 *
 * Returns:
 *  - Unit. Use when you only need side-effects.
 *
 * Behavior:
 *  - Bounded concurrency via Semaphore; children run inside coroutineScope.
 *  - Exceptions propagate to the caller when children fail (after cancellation of siblings).
 *
 * Notes:
 *  - Use this for IO-bound work you want to parallelize while preventing overwhelming resources.
 *  - To swallow exceptions use runCatching inside [action].
 */
suspend fun <A> Iterable<A>.forEachConcurrent(
    concurrency: Int,
    action: suspend (A) -> Unit
) {
    require(concurrency >= 1)
    coroutineScope {
        val sem = Semaphore(concurrency)
        // As in mapConcurrent, every element gets a coroutine immediately, and at most concurrency
        // actions run at once.
        this@forEachConcurrent.map { a ->
            launch { sem.withPermit { action(a) } }
        }.joinAll()
    }
}

/* ---------------------------
   3) Parallel fan-out (coroutine)
   --------------------------- */

/**
 * Run many suspending blocks concurrently and return all results.
 *
 * Returns:
 *  - `List<T>` in the same order as [blocks].
 *
 * Behavior:
 *  - All blocks are launched in parallel (no concurrency limit) and awaited.
 *
 * Cancellation/Errors:
 *  - If any block throws, the exception will propagate and awaiting children will be cancelled.
 *  - Use runCatching inside a block if you want to capture per-block failures instead.
 */
suspend fun <T> parallel(
    vararg blocks: suspend CoroutineScope.() -> T
): List<T> = coroutineScope {
    // There is no concurrency bound; every block starts at once. Results keep the order of blocks,
    // and no blocks yields an empty list.
    blocks.map { b -> async { b() } }.awaitAll()
}

/**
 * Combine two suspend functions concurrently and combine results.
 *
 * Returns:
 *  - R produced from (a, b).
 *
 * Behavior:
 *  - Runs left and right in parallel; combine is applied with the awaited values.
 *
 * Notes:
 *  - If either left or right throws, the other will be cancelled and the exception propagated.
 */
suspend fun <A, B, R> zip(
    left: suspend CoroutineScope.() -> A,
    right: suspend CoroutineScope.() -> B,
    combine: (A, B) -> R
): R = coroutineScope {
    // Both sides are started before either is awaited, so they overlap. combine runs only after
    // both succeed.
    val a = async { left() }
    val b = async { right() }
    combine(a.await(), b.await())
}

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

/* ---------------------------
   4) Parallel fan-out (VT)
   --------------------------- */

/**
 * Light-weight fan-out using Virtual Threads (Project Loom).
 *
 * Returns:
 *  - `List<T>` in order of provided ops.
 */
suspend fun <T> parallelVT(
    vararg ops: suspend CoroutineScope.() -> T
): List<T> = coroutineScope {
    // Each op is dispatched on ABCoroutines.virtualThreads. A failure cancels the others and
    // propagates, as in parallel.
    ops.map { op -> async(ABCoroutines.virtualThreads) { op() } }.awaitAll()
}

/* ---------------------------
   5) Race / first-completed / cancellation
   --------------------------- */

/**
 * Run ops in parallel and return the result of the first op to complete.

 * Behavior:
 *  - Awaitable children are launched; each completed child sends result to channel
 *  - The first received result is returned, and remaining children are cancelled.

 * Error semantics:
 *  - Each op runs under runCatching in the channel producer, so failures are captured as Result failures.
 *  - Therefore, firstCompletedOf returns a Result that may be failure (not isSuccess) if the first completed op threw.

 * Cancellation:
 *  - Remaining children are cancelled aggressively after the first result is received.
 *  - If the caller cancels the awaiting coroutine, all children are cancelled (structured cancellation still applies).
 */

suspend fun <T> firstCompletedOf(vararg ops: suspend CoroutineScope.() -> T): Result<T> = coroutineScope {
    // Run all ops concurrently; send their Result<T> to a channel
    val ch = Channel<Result<T>>(capacity = 1)
    val jobs = ops.map { op ->
        async { ch.send(runCatching { op() }) }
    }
    // The channel capacity is 1, so the first op's send completes without waiting. Later senders
    // suspend in send until the cancellation below. receive resumes on the first op to finish,
    // whether it succeeded or failed.
    val first = ch.receive()
    // cancel the remaining jobs
    jobs.forEach { it.cancel() }
    // coroutineScope still waits for the cancelled jobs to complete before returning, so an op
    // that ignores cancellation delays this result.
    first
}

/**
 * firstCompletedOf variant that returns T? instead of Result. Returns null if the first completed op failed.
 */

suspend fun <T> raceOrNull(
    vararg ops: suspend CoroutineScope.() -> T
): T? = firstCompletedOf(*ops).getOrNull()


/**
 * Run the provided suspending [ops] concurrently and return the result of the first op to complete.
 *
 * Behavior:
 *  - ops are started concurrently. When the winner has been awaited, all other ops are cancelled.
 *
 * Exceptions / errors:
 *  - If the first op to complete failed, its throwable is rethrown after all ops are cancelled.
 *
 * Cancellation behavior:
 *  - If [raceForSuccess] itself is cancelled (parent coroutine cancelled), the function will cancel all child [Deferred]s and
 *    rethrow the resulting [CancellationException].
 *
 * Notes:
 *  - This implementation returns as soon as the first result is observed. It does not wait for losing ops to finish.
 */
suspend fun <T> raceForSuccess(vararg ops: suspend CoroutineScope.() -> T): T = coroutineScope {
    // Start the provided operations as children of this coroutineScope.
    // Using async with DEFAULT will schedule them eagerly.
    val deferreds = ops.map { op -> async(start = CoroutineStart.DEFAULT) { op() } }
    // Any throwable from select, whether a failed op's exception or this coroutine's own
    // cancellation, cancels every deferred before it is rethrown.
    try {
        // select picks a clause that becomes ready first. For each deferred we register
        // onAwait so that as soon as one completes the select returns.
        select<T> {
            // When several deferreds are ready at once, select prefers the clause registered
            // first, so the earlier op in ops wins the tie.
            deferreds.forEach { d ->
                d.onAwait { value ->
                    deferreds.forEach { if (it !== d) it.cancel() }
                    // The losers are cancelled inside the winning clause, before select returns.
                    value
                }
                // No separate failure clause: a failing op makes onAwait throw, which is handled
                // by the try/catch around select.
            }
        }
    } catch (t: Throwable) {
        // If any operation fails before/while other operations succeed, cancel all deferreds.
        deferreds.forEach { it.cancel() }
        throw t
    }
}

/* ---------------------------
   6) Results & aggregation (Result helpers)
   --------------------------- */

/**
 * Awaits a collection of Deferred values, but catches exceptions individually (runCatching).
 * Returns list of Result<T> for each deferred: Result.success(value) or Result.failure(throwable).
 *
 * Useful when you want to treat failures as values and continue processing.
 */

suspend fun <T> allSettled(deferreds: Collection<Deferred<T>>): List<Result<T>> =
    deferreds.map { d ->
        // A cancellation of the caller itself is rethrown; a cancelled deferred stays a failure.
        runCatching { d.await() }.onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
    }

/**
 * Run suspend ops in parallel using virtual threads and return
 * a Result<T> for each op.
 *
 * - Success gives Result.success(value)
 * - Failure gives Result.failure(throwable)
 *
 * Example:
 *   val results = allSettledVT(
 *      { delay(100); "ok" },
 *      { throw RuntimeException("boom") }
 *   )
 *   // results[0].isSuccess == true, results[1].isFailure == true
 */
suspend fun <T> allSettledVT(
    vararg ops: suspend CoroutineScope.() -> T
): List<Result<T>> = coroutineScope {
    // runCatching sits inside each async, so one failing op neither cancels its siblings nor fails
    // the scope. Results are awaited in ops order.
    ops.map { op ->
        async(ABCoroutines.virtualThreads) { runCatching { op() } }
    }.map { it.await() }
}


/* ---------------------------
   7) Retry helpers
   --------------------------- */

/**
 * Retry a suspending [block] up to [maxAttempts] times with exponential backoff.
 *
 * Returns:
 *  - the block result on success.
 *
 * Behavior:
 *  - Standard suspend-friendly retry with exponential backoff multiplier.
 *  - CancellationException is never retried and rethrown immediately.
 *
 * Throw semantics:
 *  - If all attempts fail, the last observed throwable is rethrown.
 *  - require(maxAttempts >= 1) enforces minimum behavior at call-site.
 */

suspend fun <T> retry(
    maxAttempts: Int,
    initialDelay: Duration,
    backoffMultiplier: Double = 2.0,
    block: suspend CoroutineScope.() -> T
): T =
    // retryIf's default shouldRetry retries every failure, so this is the same loop.
    retryIf(maxAttempts, initialDelay, backoffMultiplier, block = block)


/**
 * Retry a suspending [block] up to [maxAttempts] times with exponential backoff.
 *
 * The [shouldRetry] predicate decides whether a given [Throwable] is eligible for retry.
 *
 * Behavior:
 *  - CancellationException is never retried and thrown immediately.
 *  - Any exception for which [shouldRetry] returns false is also thrown immediately.
 *  - If all attempts fail with retryable exceptions, the last observed throwable is rethrown.
 *
 * Parameters:
 *  - [maxAttempts] must be >= 1
 *  - [initialDelay] initial delay before second attempt
 *  - [backoffMultiplier] multiplicative factor for the delay (exponential)
 *  - [shouldRetry] predicate used to select which exceptions are retried
 *  - [block] the suspending operation to execute on each attempt
 *
 */

suspend fun <T> retryIf(
    maxAttempts: Int,
    initialDelay: Duration,
    backoffMultiplier: Double = 2.0,
    shouldRetry: (Throwable) -> Boolean = { true },
    block: suspend CoroutineScope.() -> T
): T = coroutineScope {
    require(maxAttempts >= 1)
    var attempt = 0
    var delayDur = initialDelay
    var lastEx: Throwable? = null

    // attempt is compared before it is incremented, so the loop body runs at most maxAttempts
    // times and attempt counts from 1 inside it.
    while (attempt++ < maxAttempts) {
        // The CancellationException clause must stay ahead of the Throwable clause. Otherwise
        // cancellation, including a timeout from an enclosing withTimeout, would be caught and
        // retried.
        try {
            return@coroutineScope block()
        } catch (t: CancellationException) {
            // This clause is checked before shouldRetry, so the predicate never sees a
            // cancellation.
            throw t
        } catch (t: Throwable) {
            // If predicate says "do not retry", propagate immediately.
            if (!shouldRetry(t)) throw t
            lastEx = t
            // The final failed attempt breaks out here, so no delay is spent after it. Example:
            // maxAttempts 3, initialDelay 100ms and multiplier 2.0 wait 100ms, then 200ms, and the
            // third failure is rethrown.
            if (attempt >= maxAttempts) break
            delay(delayDur.inWholeMilliseconds)
            // The next delay is computed in whole milliseconds and truncated. For example, 150ms *
            // 1.5 gives 225ms. A multiplier below 1.0 shrinks the delay, and a sub-millisecond
            // initialDelay stays at zero.
            delayDur = (delayDur.inWholeMilliseconds * backoffMultiplier).toLong()
                .toDuration(DurationUnit.MILLISECONDS)
        }
    }
    // Every exit from the loop without a return follows an assignment to lastEx, so the
    // IllegalStateException only satisfies the non-null type.
    throw lastEx ?: IllegalStateException("retryIf failed without exception")
}


/**
 * Convert a Duration into a jittered Duration to help avoid thundering herd.

 * Parameters:
 *  - percent: 0..100 percent jitter applied around the base duration.

 * Notes:
 *  - Uses a pseudo-random factor in [-jitter..+jitter]. This is not crypto-secure randomness.
 */
fun Duration.withJitter(percent: Int = 20): Duration {
    // Out-of-range percentages are clamped, so -5 acts as 0 (no jitter) and 150 acts as 100.
    val p = percent.coerceIn(0, 100) / 100.0
    val base = inWholeMilliseconds
    // Math.random() is in [0, 1), so the factor lies in [-p, p). Example: 1000ms with 20 percent
    // yields 800ms up to just under 1200ms.
    val jitter = (base * (Math.random() * 2 * p - p)).toLong()
    return (base + jitter).toDuration(DurationUnit.MILLISECONDS)
}

/* ---------------------------
   8) Channels / backpressure helpers
   --------------------------- */

/**
 * Create a "strict" Channel instance where overflow behavior is explicit (default SUSPEND).
 *
 * Returns:
 *  - a Channel<T> with provided capacity and overflow handling.
 *
 * Notes:
 *  - These helpers provide discoverable names for intent (strictChannel, droppingChannel, slidingChannel, nullableChannel, conflatedChannel).
 *  - Choose depending on semantics: suspend (backpressure), drop / drop-oldest, conflated buffer.
 */
fun <T> strictChannel(capacity: Int = Channel.RENDEZVOUS, onOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<T> =
    Channel(capacity = capacity, onBufferOverflow = onOverflow)

/**
 * See [strictChannel] - returns a channel that drops the new element on overflow.
 */
fun <T> droppingChannel(capacity: Int = 64): Channel<T> =
    Channel(capacity = capacity, onBufferOverflow = BufferOverflow.DROP_LATEST)

/**
 * See [strictChannel] - returns a channel with sliding semantics (drops oldest).
 */
fun <T> slidingChannel(capacity: Int = 64): Channel<T> =
    Channel(capacity = capacity, onBufferOverflow = BufferOverflow.DROP_OLDEST)

/**
 * See [strictChannel].
 */
fun <T> nullableChannel(capacity: Int = Channel.RENDEZVOUS, onOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<T> =
    Channel(capacity = capacity, onBufferOverflow = onOverflow)

/**
 * See [strictChannel] - returns a conflated channel (keeps only latest).
 */
fun <T> conflatedChannel(): Channel<T> = Channel(Channel.CONFLATED)

/**
 * [zip] variant that captures any thrown throwable as a Result failure; a cancellation of the
 * caller itself is rethrown.
 */
suspend fun <A, B, R> zipResult(
    left: suspend CoroutineScope.() -> A,
    right: suspend CoroutineScope.() -> B,
    combine: (A, B) -> R
): Result<R> = runCatching { zip(left, right, combine) }
    .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }

/**
 * Run [block] while holding a permit of the blocking JVM [sem]; the permit is always released afterwards.
 */
suspend fun <T> withPermit(sem: java.util.concurrent.Semaphore, block: suspend () -> T): T {
    // acquire blocks an IO thread, not the caller's, and is interrupted when the caller is
    // cancelled. acquired is set only once the permit is taken, so an interrupted or cancelled
    // acquire never releases a permit that was not taken.
    var acquired = false
    try {
        runInterruptible(Dispatchers.IO) { sem.acquire(); acquired = true }
        return block()
    } finally {
        // This runs even when block throws or is cancelled, so each successful acquire is matched
        // by exactly one release.
        if (acquired) sem.release()
    }
}


/* ---------------------------
   9) Deferred utilities
   --------------------------- */

/**
 * Await [this] for at most [timeout]; on timeout the deferred is cancelled and null is returned.
 */
suspend fun <T> Deferred<T>.awaitOrCancel(timeout: Duration): T? = coroutineScope {
    // This deferred may belong to another scope. Cancelling it on timeout also makes any other
    // awaiter of it fail with CancellationException.
    val d = this@awaitOrCancel
    withTimeoutOrNull(timeout.inWholeMilliseconds) { d.await() } ?: run { d.cancel(); null }
}

/**
 * Await [this] for at most [timeout]; on timeout the deferred is cancelled and [fallback] is returned.
 */
suspend fun <T> Deferred<T>.awaitOrElse(timeout: Duration, fallback: () -> T): T = coroutineScope {
    // As in awaitOrCancel, fallback is called only after cancellation of the deferred has been
    // requested.
    val d = this@awaitOrElse
    withTimeoutOrNull(timeout.inWholeMilliseconds) { d.await() } ?: run { d.cancel(); fallback() }
}

/* ---------------------------
   10) Flow helpers
   --------------------------- */

/**
 * Parallel map for Flow<T> with limited concurrency.
 *
 * Returns:
 *  - Flow<R> that emits transformed elements in parallel but limited concurrency.
 *
 * Behavior:
 *  - Each element is transformed by [transform] in its own coroutine, bounded by [concurrency].
 *  - Errors from [transform] will propagate and terminate the flow (unless caught inside transform).
 *
 */
fun <T, R> Flow<T>.parallelMap(
    concurrency: Int,
    transform: suspend (T) -> R
): Flow<R> = this.flatMapMerge(concurrency) { t ->
    flow { emit(transform(t)) }
}

/**
 * Buffer a Flow with a small capacity and DROP_OLDEST overflow behavior.
 *
 * Purpose:
 *  - This helper creates a simple bounded buffer that will keep the most recent emitted values,
 *    dropping older ones if the consumer is slower than the producer.
 *
 * Notes:
 *  - This is convenient for UIs or metrics where you prefer the latest values and can drop older ones.
 */
fun <T> Flow<T>.bufferLatest(capacity: Int = 64): Flow<T> =
    this.buffer(capacity = capacity, onBufferOverflow = BufferOverflow.DROP_OLDEST)
