/*
 * Tests the AbcApi facade. It checks that parallelVT returns results in argument order and that
 * zipVT combines two results. It checks that raceForSuccess returns the winner and cancels the
 * loser. It checks that withPermit gives back a java.util.concurrent.Semaphore permit after a
 * throw, and that it can be cancelled while it waits for a permit.
 */
package tech.cymerix.abcoroutines

import java.util.concurrent.Semaphore
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Test

class AbcApiTest {

    @Test
    fun `parallelVT keeps order on virtual threads and zipVT combines`() = runBlocking {
        // The first block is delayed 200 ms and finishes last, yet its result is still first in
        // the list.
        val results = AbcApi.parallelVT(
            { delay(200); "a" to Thread.currentThread().isVirtual },
            { "b" to Thread.currentThread().isVirtual }
        )
        assertEquals(listOf("a" to true, "b" to true), results)
        assertEquals("x1", AbcApi.zipVT({ "x" }, { 1 }) { a, b -> "$a$b" })
    }

    @Test
    fun `raceForSuccess returns the fastest deferred and cancels the others`() = runBlocking {
        val slow = async { awaitCancellation() }
        // UNDISPATCHED runs "fast" at once, so it has already completed when the race starts.
        val fast = async(start = CoroutineStart.UNDISPATCHED) { "fast" }
        assertEquals("fast", AbcApi.raceForSuccess(slow, fast))
        assertTrue(slow.isCancelled)
    }

    @Test
    fun `withPermit releases the permit after a throw`() = runBlocking {
        val sem = Semaphore(1)
        // The permit must come back even though the block throws: one permit stays available and
        // the next call can take it.
        assertFailsWith<IllegalStateException> { AbcApi.withPermit(sem) { error("boom") } }
        assertEquals(1, sem.availablePermits())
        assertEquals(7, AbcApi.withPermit(sem) { 7 })
    }

    @Test
    fun `a withPermit waiting for a taken permit can be cancelled`() = runBlocking {
        // With zero permits the waiter can never acquire one. Cancelling it is the only way
        // withPermit returns.
        val taken = Semaphore(0)
        val started = CompletableDeferred<Unit>()
        val waiter = launch(Dispatchers.Default) { started.complete(Unit); AbcApi.withPermit(taken) {} }
        started.await()
        waiter.cancel()
        // The five-second bound makes a waiter that ignores cancellation fail through the
        // assertNotNull on the next lines, instead of hanging the test.
        val joined = withTimeoutOrNull(5.seconds) { waiter.join() }
        taken.release()
        assertNotNull(joined)
        // One permit after a single release means the cancelled waiter did not keep or consume a
        // permit.
        assertEquals(1, taken.availablePermits())
    }
}
