package tech.cymerix.abcoroutines.interop

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.EmptyCoroutineContext

import kotlin.jvm.JvmStatic

import tech.cymerix.abcoroutines.ABCoroutines

object ABCoroutinesInterop {
    /**
     * Each call builds a new stateless executor, so the instances are interchangeable.
     */
    fun getExecutor(): Executor {
        return virtualThreadExecutor()
    }

    /**
     * A virtual-thread-backed JDK [Executor].
     *
     * Each [Runnable] passed to [Executor.execute] is dispatched on
     * [ABCoroutines.virtualThreads] — i.e. it runs on a virtual thread.
     */
    @JvmStatic
    fun virtualThreadExecutor(): Executor =
        Executor { command ->
            ABCoroutines.virtualThreads.dispatch(EmptyCoroutineContext, command)
        }

    /**
     * A virtual-thread-backed JDK [ExecutorService].
     *
     * Mirrors the typical interface of ExecutorService but doesn't
     * track running tasks; once shut down, new commands are rejected.
     */
    @JvmStatic
    fun virtualThreadExecutorService(): ExecutorService =
        object : AbstractExecutorService() {
            // Volatile so a shutdown requested on one thread is seen by execute on any other
            // thread without locking.
            @Volatile private var shut = false

            override fun execute(command: Runnable) {
                if (shut) throw RejectedExecutionException("ExecutorService is shut down")
                ABCoroutines.virtualThreads.dispatch(EmptyCoroutineContext, command)
            }

            override fun shutdown() {
                shut = true
            }

            // No queue is kept, so the returned list of unstarted tasks is always empty.
            override fun shutdownNow(): MutableList<Runnable> {
                shut = true
                return mutableListOf()
            }

            override fun isShutdown(): Boolean = shut

            override fun isTerminated(): Boolean = shut

            // Returns at once without waiting, reporting only whether shutdown was requested.
            override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = shut
        }
}
