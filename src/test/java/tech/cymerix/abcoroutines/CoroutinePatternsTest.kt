/*
 * Tests the top-level coroutine pattern functions: timeouts and deadlines, bounded concurrent
 * mapping, fan-out and zipping, races, settling all results, retries, jitter, channel overflow
 * policies, timed awaits and flow operators. Most tests use runTest, so delay advances virtual
 * time and seconds-long waits finish at once. Gauge measures peak concurrency. parked supplies
 * blocks that never finish on their own, so a test can check they were cancelled.
 */
package tech.cymerix.abcoroutines

import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class CoroutinePatternsTest {

    /** Counts how many tracked blocks run at once (runTest keeps them on one thread). */
    private class Gauge {
        /**
         * Plain Ints are enough here because, under runTest, track is never run from two threads
         * at once.
         */
        var active = 0
        var max = 0

        suspend fun <T> track(pause: Long, value: T): T {
            // Records the peak number of overlapping calls before suspending.
            max = maxOf(max, ++active)
            delay(pause)
            active--
            return value
        }
    }

    /** An op that parks until cancelled, reporting its job so the test can see the cancellation. */
    private fun parked(job: CompletableDeferred<Job>): suspend kotlinx.coroutines.CoroutineScope.() -> String = {
        job.complete(coroutineContext.job)
        awaitCancellation()
    }

    @Test
    fun `timeouts return the value, null, a fallback or throw`() = runTest {
        assertEquals("v", withTimeoutDuration(1.seconds) { "v" })
        assertFailsWith<TimeoutCancellationException> { withTimeoutDuration(1.seconds) { delay(2.seconds) } }
        assertNull(withTimeoutDurationOrNull(1.seconds) { delay(2.seconds) })
        // Even a sub-millisecond limit still lets an immediate block return its value.
        assertEquals("ran", withTimeoutDurationOrNull(500.microseconds) { "ran" })

        val op = CompletableDeferred<Job>()
        assertNull(cancelIfExceeds(1.seconds, parked(op)))
        assertTrue(op.await().isCancelled)
        assertEquals("fast", cancelIfExceeds(1.seconds) { "fast" })
        assertEquals("fallback", cancelIfExceedsOrElse(1.seconds, { "fallback" }, parked(CompletableDeferred())))
        assertEquals("fallback", softTimeout(1.seconds, { "fallback" }, parked(CompletableDeferred())))
    }

    @Test
    fun `withDeadline runs before the deadline and refuses a passed one`() = runTest {
        // The deadline is wall-clock epoch milliseconds, not runTest's virtual time.
        assertEquals("v", withDeadline(System.currentTimeMillis() + 60_000) { "v" })
        // A deadline already in the past throws CancellationException("Deadline passed") without
        // running the block.
        val e = assertFailsWith<CancellationException> { withDeadline(System.currentTimeMillis() - 1) { "late" } }
        assertEquals("Deadline passed", e.message)
    }

    @Test
    fun `mapConcurrent and forEachConcurrent bound concurrency and keep input order`() = runTest {
        val gauge = Gauge()
        // Pauses are 500, 400, 300, 200 and 100 ms for n = 1..5, so later items finish first. The
        // results still come back in input order, and at most 2 run at once.
        assertEquals(listOf(10, 20, 30, 40, 50), (1..5).toList().mapConcurrent(2) { n -> gauge.track(100L * (6 - n), n * 10) })
        assertEquals(2, gauge.max)
        // A concurrency of 0 is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { listOf(1).mapConcurrent(0) { it } }

        val seen = Gauge()
        val visited = mutableListOf<Int>()
        (1..5).toList().forEachConcurrent(3) { n -> visited += seen.track(100, n) }
        assertEquals(listOf(1, 2, 3, 4, 5), visited.sorted())
        assertEquals(3, seen.max)
    }

    @Test
    fun `fan-out helpers keep order and combine results`() = runTest {
        assertEquals(listOf("a", "b"), parallel({ delay(200); "a" }, { "b" }))
        assertEquals("x" to 1, zip({ delay(200); "x" }, { 1 }))
        assertEquals("x1", zip({ "x" }, { 1 }) { a, b -> "$a$b" })
        // zipResult turns the right block's failure into a failed Result instead of throwing.
        val failed = zipResult({ "x" }, { error("right failed") }) { a, _: Int -> a }
        assertEquals("right failed", failed.exceptionOrNull()?.message)
        val vt = runBlocking { parallelVT({ delay(200); Thread.currentThread().isVirtual to 1 }, { Thread.currentThread().isVirtual to 2 }) }
        assertEquals(listOf(true to 1, true to 2), vt)
    }

    @Test
    fun `races return the first completion and cancel the rest`() = runTest {
        val loser = CompletableDeferred<Job>()
        // The parked loser must be cancelled once the 100 ms block wins.
        assertEquals(Result.success("fast"), firstCompletedOf(parked(loser), { delay(100); "fast" }))
        assertTrue(loser.await().isCancelled)
        // The first completion wins even when it is a failure: boom at 100 ms beats slow at 200
        // ms, and comes back as a failed Result.
        assertEquals("boom", firstCompletedOf({ delay(100); error("boom") }, { delay(200); "slow" }).exceptionOrNull()?.message)
        // raceOrNull gives null when the first block to finish fails.
        assertNull(raceOrNull({ error("boom") }, { delay(100); "slow" }))
        assertEquals("fast", raceOrNull({ "fast" }, { delay(100); "slow" }))

        val other = CompletableDeferred<Job>()
        assertEquals("fast", raceForSuccess(parked(other), { delay(100); "fast" }))
        assertTrue(other.await().isCancelled)
        // The block that fails first makes raceForSuccess throw. The slower success is not waited
        // for.
        assertFailsWith<IllegalStateException> { raceForSuccess({ error("boom") }, { delay(100); "slow" }) }
    }

    @Test
    fun `settled helpers keep failures as results`() = runTest {
        val failed = CompletableDeferred<Int>().apply { completeExceptionally(IllegalStateException("x")) }
        val settled = allSettled(listOf(CompletableDeferred(1), failed))
        assertEquals(Result.success(1), settled[0])
        assertTrue(settled[1].exceptionOrNull() is IllegalStateException)

        val vt = runBlocking { allSettledVT({ delay(200); Thread.currentThread().isVirtual }, { error("boom") }) }
        assertEquals(Result.success(true), vt[0])
        assertEquals("boom", vt[1].exceptionOrNull()?.message)
    }

    @Test
    fun `retry retries failures up to maxAttempts but never a cancellation`() = runTest {
        var calls = 0
        // Calls 1 and 2 fail and call 3 returns "ok", so all three attempts are used.
        assertEquals("ok", retry(3, 100.milliseconds) { if (++calls < 3) error("fail $calls") else "ok" })
        assertEquals(3, calls)

        calls = 0
        // With both attempts failing, the last failure ("fail 2") is rethrown.
        val last = assertFailsWith<IllegalStateException> { retry(2, 100.milliseconds) { error("fail ${++calls}") } }
        assertEquals("fail 2", last.message)

        calls = 0
        // A CancellationException is rethrown after one call and never retried.
        assertFailsWith<CancellationException> { retry(3, 100.milliseconds) { calls++; throw CancellationException("stop") } }
        assertEquals(1, calls)

        calls = 0
        assertFailsWith<IllegalArgumentException> {
            // shouldRetry rejects IllegalArgumentException, so the first failure is rethrown.
            retryIf(3, 100.milliseconds, shouldRetry = { it is IllegalStateException }) { calls++; throw IllegalArgumentException() }
        }
        assertEquals(1, calls)
    }

    @Test
    fun `withJitter stays within the percent`() {
        // The jitter is random, so 200 samples are drawn. Each must stay within ±20% of 1000 ms,
        // that is 800..1200 ms.
        repeat(200) {
            val jittered = 1000.milliseconds.withJitter(20)
            assertTrue(jittered in 800.milliseconds..1200.milliseconds, "$jittered")
        }
    }

    @Test
    fun `channels keep what their overflow rule says`() = runTest {
        // trySend does not suspend, so three sends into a capacity-2 channel show which values
        // each overflow policy keeps.
        suspend fun kept(channel: Channel<Int>): List<Int> {
            for (i in 1..3) channel.trySend(i)
            channel.close()
            return channel.toList()
        }
        // strict and dropping keep 1 and 2, sliding keeps the newest two (2 and 3), and conflated
        // keeps only 3.
        assertEquals(listOf(1, 2), kept(strictChannel(2)))
        assertEquals(listOf(1, 2), kept(droppingChannel(2)))
        assertEquals(listOf(2, 3), kept(slidingChannel(2)))
        assertEquals(listOf(3), kept(conflatedChannel()))

        val sem = java.util.concurrent.Semaphore(1)
        assertFailsWith<IllegalStateException> { withPermit(sem) { error("boom") } }
        assertEquals(1, sem.availablePermits())
    }

    @Test
    fun `awaitOrCancel and awaitOrElse cancel a deferred that times out`() = runTest {
        val first = async { awaitCancellation() }
        // On timeout, awaitOrCancel returns null and also cancels the deferred.
        assertNull(first.awaitOrCancel(1.seconds))
        assertTrue(first.isCancelled)
        val second = async<String> { awaitCancellation() }
        assertEquals("fallback", second.awaitOrElse(1.seconds) { "fallback" })
        assertTrue(second.isCancelled)
        assertEquals("v", async { "v" }.awaitOrCancel(1.seconds))
    }

    @Test
    fun `parallelMap bounds concurrency and bufferLatest keeps the newest values`() = runTest {
        val gauge = Gauge()
        val mapped = (1..5).asFlow().parallelMap(2) { n -> gauge.track(100, n * 10) }.toList()
        // parallelMap does not keep input order, so the output is sorted before comparing.
        assertEquals(listOf(10, 20, 30, 40, 50), mapped.sorted())
        assertEquals(2, gauge.max)

        val got = mutableListOf<Int>()
        // The collector takes 100 ms per item while the producer never waits. bufferLatest(2)
        // drops older values, so fewer than 10 arrive and the last two are 9 and 10.
        flow { for (i in 1..10) emit(i) }.bufferLatest(2).collect { delay(100); got += it }
        assertEquals(listOf(9, 10), got.takeLast(2))
        assertTrue(got.size < 10, "$got")
    }
}
