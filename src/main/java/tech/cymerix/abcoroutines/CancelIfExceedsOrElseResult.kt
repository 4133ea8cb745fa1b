/*
 * Suspends until the receiver Deferred completes, returning its value or rethrowing its failure.
 */
package tech.cymerix.abcoroutines

import kotlinx.coroutines.Deferred

suspend fun <T> Deferred<T>.cancelIfExceedsOrElseResult(): T {
    return this.await()
}
