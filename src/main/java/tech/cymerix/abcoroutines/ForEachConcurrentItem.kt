package tech.cymerix.abcoroutines

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Executes the given [action] with the provided [a], ensuring it is executed
 * within the [semaphore] permit.
 *
 * @param semaphore The semaphore to use.
 * @param action The suspend function to execute.
 * @param a The item to pass to the action.
 */
private suspend fun <T> forEachConcurrentItem(
    semaphore: Semaphore,
    action: suspend (T) -> Unit,
    a: T,
) {
    // withPermit waits for a free permit and releases it even if action throws.
    semaphore.withPermit { action(a) }
}
