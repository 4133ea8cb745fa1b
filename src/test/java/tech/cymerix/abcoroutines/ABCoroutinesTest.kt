/*
 * Tests the ABCoroutines runtime object: its start, shutdown and reset cycle, the scopes it hands
 * out, and the launch, async, blocking and dispatcher-switching helpers. Each test starts from
 * whatever state earlier tests left and checks, from inside the running code, two things: whether
 * the thread is virtual, and the coroutine name. Only the first test shuts the runtime down. It
 * restores the runtime in a finally block, so the later tests can rely on a live runtime.
 */
package tech.cymerix.abcoroutines

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ABCoroutinesTest {

    /** Whether the caller runs on a virtual thread, and its coroutine name. */
    private suspend fun where() = Thread.currentThread().isVirtual to currentCoroutineContext()[CoroutineName]?.name

    /**
     * Returns the dispatcher element of the caller's context, so a test can compare it with
     * Dispatchers.Default.
     */
    private suspend fun dispatcher() = currentCoroutineContext()[ContinuationInterceptor]

    @Test
    fun `runtime runs work on virtual threads, shuts down and resets`() {
        // The order matters here: reset is only expected to succeed after shutdown, and shutdown
        // only makes sense after the runtime has been started.
        try {
            ABCoroutines.ensureRunning()
            assertTrue(ABCoroutines.isRunning)
            val virtual = CompletableFuture<Boolean>()
            ABCoroutines.virtualThreadExecutor.execute { virtual.complete(Thread.currentThread().isVirtual) }
            assertTrue(virtual.get(10, TimeUnit.SECONDS))
            // While the runtime is running, the test expects reset to fail with
            // IllegalStateException.
            assertFailsWith<IllegalStateException> { ABCoroutines.reset() }

            ABCoroutines.shutdown()
            assertFalse(ABCoroutines.isRunning)
            // Once the runtime is shut down, reading virtualThreads is expected to throw rather
            // than hand back a stopped dispatcher.
            assertFailsWith<IllegalStateException> { ABCoroutines.virtualThreads }

            ABCoroutines.reset()
            // After reset, runBlockingVT alone is enough to bring the runtime back, as the
            // isRunning check on the next line confirms.
            assertTrue(ABCoroutines.runBlockingVT { Thread.currentThread().isVirtual })
            assertTrue(ABCoroutines.isRunning)
        } finally {
            // Sits in finally so it runs even when an assertion above fails.
            resetForTests()
        }
    }

    @Test
    fun `scopes run named children on virtual threads and report failures to stderr`() {
        // applicationScope must return the same instance on every read.
        assertSame(ABCoroutines.applicationScope, ABCoroutines.applicationScope)
        assertEquals("abc-app", ABCoroutines.applicationScope.coroutineContext[CoroutineName]?.name)
        val err = ByteArrayOutputStream()
        val stderr = System.err
        // Autoflush is on, so each failure report reaches the buffer before the assertions below
        // read it.
        System.setErr(PrintStream(err, true))
        try {
            for ((scope, name) in listOf(
                ABCoroutines.newScope("plain") to "plain",
                ABCoroutines.newVirtualThreadScope("vt") to "vt"
            )) {
                // The sibling waits for the failing child and is then expected to finish normally
                // with the scope's name. That shows a failed child does not cancel its siblings in
                // either kind of scope.
                val failing = scope.launch { throw IllegalStateException("boom in $name") }
                val sibling = scope.async { failing.join(); where() }
                assertEquals(true to name, runBlocking { sibling.await() })
            }
        } finally {
            // Restores the real stderr even if an await above throws.
            System.setErr(stderr)
        }
        // The expected report format is the scope's CoroutineName, then the exception's simple
        // class name and its message.
        assertContains(err.toString(), "CoroutineName(plain): IllegalStateException: boom in plain")
        assertContains(err.toString(), "CoroutineName(vt): IllegalStateException: boom in vt")
    }

    @Test
    fun `launch and async helpers pick the dispatcher and the name`() = runBlocking {
        // When no name is given, asyncVT falls back to the application scope's name "abc-app".
        assertEquals(true to "sync", ABCoroutines.asyncVT(name = "sync") { where() }.await())
        assertEquals(true to "abc-app", ABCoroutines.asyncVT { where() }.await())
        val launched = listOf(CompletableDeferred<Pair<Boolean, String?>>(), CompletableDeferred())
        ABCoroutines.launchVT(ABCoroutines.newScope("own")) { launched[0].complete(where()) }
        ABCoroutines.launchVT(name = "tick") { launched[1].complete(where()) }
        assertEquals(listOf(true to "own", true to "tick"), launched.map { it.await() })

        // These are the extension forms, called on runBlocking's scope. Unnamed calls get
        // "abc-async-ext" or "abc-launch-ext" instead of the application name.
        assertEquals(true to "n", asyncNamed("n") { where() }.await())
        assertEquals(true to "abc-async-ext", asyncVT { where() }.await())
        val extLaunches = listOf(CompletableDeferred<Pair<Boolean, String?>>(), CompletableDeferred())
        launchNamed("m") { extLaunches[0].complete(where()) }
        launchVT { extLaunches[1].complete(where()) }
        assertEquals(listOf(true to "m", true to "abc-launch-ext"), extLaunches.map { it.await() })

        // The Cpu helpers run on Dispatchers.Default rather than on virtual threads.
        assertEquals(Dispatchers.Default, asyncCpu { dispatcher() }.await())
        val cpu = CompletableDeferred<ContinuationInterceptor?>()
        launchCpu { cpu.complete(dispatcher()) }
        assertEquals(Dispatchers.Default, cpu.await())
    }

    @Test
    fun `runBlockingVT, hopTo, onVT and named`() {
        ABCoroutines.runBlockingVT {
            // runBlockingVT names its coroutine "abc-runBlocking".
            assertEquals(true to "abc-runBlocking", where())
            // hopTo runs the block on Default, where the thread is not virtual. onVT inside it
            // gets back onto a virtual thread. After the hop, the outer code is back on a virtual
            // thread.
            val hopped = ABCoroutines.hopTo(Dispatchers.Default) {
                Triple(dispatcher(), Thread.currentThread().isVirtual, ABCoroutines.onVT { Thread.currentThread().isVirtual })
            }
            assertEquals(Triple(Dispatchers.Default, false, true), hopped)
            assertTrue(Thread.currentThread().isVirtual)
        }
        // named builds a context that carries both the name and the given dispatcher.
        val ctx = ABCoroutines.named("job", Dispatchers.IO)
        assertEquals("job", ctx[CoroutineName]?.name)
        assertEquals(Dispatchers.IO, ctx[ContinuationInterceptor])
    }
}
