/*
 * Runs a short demo inside runBlockingVT. It squares 1..5 with at most two blocks at once. It then
 * runs one block that beats its timeout, and one 5-second block cut off by softTimeout after 50
 * ms, which yields "fallback". It prints the results and shuts the runtime down.
 */
package tech.cymerix.abcoroutines.example

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import tech.cymerix.abcoroutines.ABCoroutines
import tech.cymerix.abcoroutines.mapConcurrent
import tech.cymerix.abcoroutines.softTimeout
import tech.cymerix.abcoroutines.withTimeoutDurationOrNull

/**
 * Example: squares a list on virtual threads, two at a time, then tries two timeouts.
 */
fun main() {
    val (squares, fast, slow) = ABCoroutines.runBlockingVT {
        val squares = (1..5).toList().mapConcurrent(2) { n -> delay(10); n * n }
        val fast = withTimeoutDurationOrNull(1.seconds) { "fast block done" }
        // The block needs 5 s against a 50 ms limit, so softTimeout returns "fallback".
        val slow = softTimeout(50.milliseconds, { "fallback" }) { delay(5_000); "slow block done" }
        Triple(squares, fast, slow)
    }
    println("mapConcurrent: $squares")
    println("withTimeoutDurationOrNull: $fast")
    println("softTimeout: $slow")
    // Shuts the runtime down once the demo finishes.
    ABCoroutines.shutdown()
}
