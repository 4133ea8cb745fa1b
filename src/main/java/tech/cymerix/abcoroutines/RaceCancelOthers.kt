package tech.cymerix.abcoroutines

import kotlinx.coroutines.Deferred

/**
 * Used by raceForSuccess once a deferred has won: cancels every other job
 * and returns the winner's value.
 */
private fun raceCancelOthers(value: Any?, jobs: List<Deferred<*>>, d: Deferred<*>): Any? {
    // The reference check spares only the winner; cancelling an already finished deferred does
    // nothing.
    for (j in jobs) if (j !== d) j.cancel()
    return value
}
