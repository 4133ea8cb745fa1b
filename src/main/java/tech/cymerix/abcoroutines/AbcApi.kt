package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import java.util.concurrent.Semaphore

/**
 * Small **facade** over ABCoroutines for ergonomic, virtual-thread aware use from Java/Kotlin.
 * The implementations live in [ABCoroutines].
 *
 * Use this API if you want a handful of convenient methods without wiring your own contexts.
 */
public object AbcApi {

    /**
     * Dispatcher backed by virtual threads. Ideal for nonblocking or blocking I/O without pinning
     * an entire OS thread. Any blocking will **park the virtual thread**, not the carrier.
     * Heavy CPU work should hop to [CPU].
     *
     * Use paths:
     * ```kotlin
     * scope.launch(AbcApi.vThreads) { /* I/O-ish */ }
     * scope.launch(AbcApi.CPU)      { /* CPU-heavy */ }
     * ```
     */
    val vThreads: CoroutineDispatcher
        get() = ABCoroutines.virtualThreads

    /**
     * Dispatcher for CPU-heavy work.
     * Avoid blocking here unless you truly want to pin an OS thread.
     */
    val CPU: CoroutineDispatcher
        get() = ABCoroutines.CPU

    /**
     * A process-wide [CoroutineScope] that lives for the app lifetime.
     */
    val appScope: CoroutineScope
        get() = ABCoroutines.applicationScope

    /**
     * Run a suspending [block] inside a blocking scope **on a virtual thread**,
     * delegating to [ABCoroutines.runBlockingVT].
     * Useful where blocking wrappers are acceptable, but not encourage long term. The goal is to transition to fully
     * language supported, structured concurrency when you can.
     */
    fun <T> runBlockingVT(block: suspend CoroutineScope.() -> T): T =
        ABCoroutines.runBlockingVT(block)

    /**
     * Launch a coroutine on the virtual-thread dispatcher within [scope].
     *
     * The coroutine runs on a lightweight virtual thread — use for I/O-bound or blocking work.
     *
     * @param scope The scope to launch into (defaults to [appScope]).
     * @param block The suspending block to execute.
     * @return A [Job] that can be used for cancellation or to join completion.
     */
    fun launchVT(
        scope: CoroutineScope = appScope,
        block: suspend CoroutineScope.() -> Unit
    ): Job = ABCoroutines.launchVT(scope, block = block)

    /**
     * Structured async on the virtual-thread dispatcher.
     *
     * Returns a [Deferred] representing the parallel computation, running on a virtual thread.
     *
     * @param scope The scope to launch into (defaults to [appScope]).
     * @param block The suspending block to execute.
     * @return A [Deferred] holding the eventual result.
     */
    fun <T> asyncVT(
        scope: CoroutineScope = appScope,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T> = ABCoroutines.asyncVT(scope, block = block)

    /**
     * Run several suspending [blocks] in parallel on the **virtual-thread dispatcher**, and await all results.
     *
     * Great for small fan-outs where each block does blocking IO. For CPU-heavy work use [CPU] instead.
     * Cancelling the parent cancels all children.
     */
    suspend fun <T> parallelVT(vararg blocks: suspend CoroutineScope.() -> T): List<T> =
            coroutineScope {
                // Results keep the order of blocks, not the order in which they complete. The
                // first failure cancels the remaining siblings. No blocks gives an empty list.
                blocks.map { b -> async(vThreads) { b() } }.awaitAll()
            }

    /**
     * Structured “zip” helper: run [left] and [right] concurrently on the **virtual-thread dispatcher**, then combine.
     * If either child fails, the other is cancelled and [combine] is not invoked.
     */
    suspend fun <A, B, R> zipVT(
        left: suspend CoroutineScope.() -> A,
        right: suspend CoroutineScope.() -> B,
        combine: (A, B) -> R
    ): R = coroutineScope {
        // Both asyncs start before either is awaited, so left and right overlap.
        val a = async(vThreads) { left() }
        val b = async(vThreads) { right() }
        // If right fails while a is still awaited, the scope still cancels a and rethrows.
        combine(a.await(), b.await())
    }

    /**
     * Race a set of [Deferred]s and return the result of the first one to complete.
     * The others are cancelled. If the selection fails, all are cancelled and the exception is rethrown.
     */
    suspend fun <T> raceForSuccess(vararg deferreds: Deferred<T>): T =
        coroutineScope {
            // The deferreds come from outside this coroutineScope, so it will not cancel them by
            // itself; each path here cancels them explicitly.
            try {
                select {
                    // onAwait also fires when a deferred fails, so a failure that completes first
                    // wins the race and is thrown from select.
                    deferreds.forEach { d ->
                        d.onAwait { value ->
                            // cancel every other contender once one has produced a value
                            deferreds.forEach { if (it != d) it.cancel() }
                            // Cancelling the winner is skipped; cancelling an already completed
                            // loser has no effect.
                            value
                        }
                    }
                }
            } catch (t: Throwable) {
                // On a failure or on cancellation of the caller, no contender is left running.
                deferreds.forEach { it.cancel() }
                throw t
            }
        }

    /**
     * Permit scope for a [Semaphore]. Acquires before [block] and always releases after.
     * Prefer this helper to open-coded blocking lock/unlock in coroutine code.
     */
    suspend fun <T> withPermit(sem: Semaphore, block: suspend () -> T): T =
        // The top-level helper waits for the permit off the caller's dispatcher and releases only
        // a permit it took.
        tech.cymerix.abcoroutines.withPermit(sem, block)
}
