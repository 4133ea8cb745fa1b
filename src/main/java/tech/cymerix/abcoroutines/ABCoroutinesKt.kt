@file:JvmName("ABCoroutinesKt")

package tech.cymerix.abcoroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Small extension helpers for scope usage.
 *
 * These are optional shorthands for launching or async-ing in the receiver scope
 * on virtual threads ([ABCoroutines.virtualThreads]) or the CPU dispatcher ([ABCoroutines.CPU]),
 * with a CoroutineName attached.
 */

/**
 * Launch a **named** coroutine on virtual threads in this scope.
 *
 * This execute work on the **virtual thread** dispatcher (VT) by default.
 */
public fun CoroutineScope.launchNamed(name: String, block: suspend CoroutineScope.() -> Unit): Job =
    launch(ABCoroutines.virtualThreads + CoroutineName(name), block = block)

/**
 * Async **named** coroutine on virtual threads in this scope. Same semantics as [launchNamed].
 */
public fun <T> CoroutineScope.asyncNamed(name: String, block: suspend CoroutineScope.() -> T): Deferred<T> =
    async(ABCoroutines.virtualThreads + CoroutineName(name), block = block)

/**
 * Shorthand: launch on **virtual threads** in this scope (without supplying a name).
 * Prefer [launchNamed] in call sites to make stack traces/log searches easier.
 */
public fun CoroutineScope.launchVT(block: suspend CoroutineScope.() -> Unit): Job =
    launch(ABCoroutines.virtualThreads + CoroutineName("abc-launch-ext"), block = block)

/**
 * Shorthand: async on **virtual threads** in this scope (without supplying a name).
 */
public fun <T> CoroutineScope.asyncVT(block: suspend CoroutineScope.() -> T): Deferred<T> =
    async(ABCoroutines.virtualThreads + CoroutineName("abc-async-ext"), block = block)

/**
 * Shorthand: launch on **CPU dispatcher* in this scope
 *
 * For CPU-bound work. Example:
 * ```
  *      val scope = ABCoroutines.applicationScope
  *      scope.launchCpu {
  *          // pure computation (keep it CPU-bound, no blocking I/O)
  *      }
 * ```
 */
public fun CoroutineScope.launchCpu(block: suspend CoroutineScope.() -> Unit): Job=
    launch(ABCoroutines.CPU + CoroutineName("abc-cpu-ext"), block = block)

/**
 * Shorthand: async on **CPU dispatcher* in this scope (without supplying a name).
 *
 * For CPU-bound work. Example:
 * ```
  *      val scope = ABCoroutines.applicationScope
  *      val d = scope.asyncCpu { fibonacci(38) }
  *      val ans = d.await()
 * ```
 */
public fun <T> CoroutineScope.asyncCpu(block: suspend CoroutineScope.() -> T): Deferred<T> =
    async(ABCoroutines.CPU + CoroutineName("abc-cpu-ext"), block = block)

/**
 * Test-only convenience: reset (with force=true) to allow clean reuse of ABCoroutines across tests.
 */
@Suppress("unused")
public fun resetForTests() {
    // force=true makes this work without a prior shutdown. It still cancels applicationScope and
    // stops the executor, and the next use builds new ones. Scopes created before the reset keep a
    // wrapper around the closed dispatcher; only scopes created afterwards run on the new
    // executor. The hook flag is not cleared, so the JVM shutdown hook stays the single one
    // registered.
    ABCoroutines.reset(force = true)
}
