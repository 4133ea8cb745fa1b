/*
 * Tests the Java-facing interop entry points. Each of the three executors it obtains must run a
 * command on a virtual thread. The executor service must then reject work after shutdown with
 * RejectedExecutionException. The loop waits up to ten seconds per command for the thread report.
 */
package tech.cymerix.abcoroutines.interop

import java.util.concurrent.CompletableFuture
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ABCoroutinesInteropTest {

    @Test
    fun `executors run commands on virtual threads and a shut down service rejects them`() {
        val service = ABCoroutinesInterop.virtualThreadExecutorService()
        // All three executors are checked the same way: a command reports whether its thread is
        // virtual.
        for (executor in listOf(ABCoroutinesInterop.getExecutor(), ABCoroutinesInterop.virtualThreadExecutor(), service)) {
            val virtual = CompletableFuture<Boolean>()
            executor.execute { virtual.complete(Thread.currentThread().isVirtual) }
            assertTrue(virtual.get(10, TimeUnit.SECONDS))
        }
        service.shutdown()
        assertTrue(service.isShutdown)
        // After shutdown, the service is expected to throw RejectedExecutionException instead of
        // running the command.
        assertFailsWith<RejectedExecutionException> { service.execute {} }
    }
}
