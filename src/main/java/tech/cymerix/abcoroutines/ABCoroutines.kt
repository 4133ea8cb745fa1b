package tech.cymerix.abcoroutines

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * ABCoroutines
 * ============
 *
 * Minimal, opinionated coroutine scaffolding for library-style projects.
 *
 * **Design goals:**
 * - ✅ Zero coroutine plumbing in app code: import the singleton, use helpers.
 * - ✅ **JDK 21 virtual threads** for “VT” dispatcher and VT creation helpers.
 * - ✅ Also provide CPU (`Dispatchers.Default`) and IO (`Dispatchers.IO`).
 * - ✅ Tiny public API surface, no versioned class names.
 * - ✅ Safe shutdown + leak prevention: `ExecutorCoroutineDispatcher` and any new `ExecutorService`s are closed; `Dispatchers.IO` remains global (and is not closed).
 *
 * **Usage:
 * // Default VT scope (ambient)
 * ABCoroutines.applicationScope.launchNamed("refresh") { /* ... */ }
 *
 * // VT scope (child lifecycle):
 * val scope = ABCoroutines.newVirtualThreadScope("vt-scope")
 * scope.launchNamed("vt-work") { blocking() }
 *
 * // Blocking adapters (e.g., tests, CLI) on JDK 21:
 * ABCoroutines.runBlockingVT { asyncNamed("vt-block") { 42 }.await() }
 *
 * // Shutdown (optional; also hooked via shutdown hook):
 * ABCoroutines.shutdown()
 */
public object ABCoroutines {

    // ---- lifecycle ----
    private val stopped = AtomicBoolean(false)
    /**
     * Never cleared, not even by reset, so at most one shutdown hook is registered per JVM.
     */
    private val hookRegistered = AtomicBoolean(false)

    // ---- private backing stores
    private val execRef = AtomicReference<ExecutorService?>(null)
    /**
     * isRunning checks only this reference, so it reads false after shutdown even if the executor
     * is still draining.
     */
    private val dispRef = AtomicReference<ExecutorCoroutineDispatcher?>(null)
    /**
     * Holds the first ambient scope created; shutdown clears it so a later access after reset
     * builds a fresh one.
     */
    private val appScopeRef = AtomicReference<CoroutineScope?>(null)

    /**
     * Default exception handler that logs uncaught coroutine exceptions.
     *
     * ### Usage:
     * val scope = ABCoroutines.newScope(
     *     name = "account"
     * )
     *
     */
    public val defaultExceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { ctx, t ->
            // replace with your logger if desired
            System.err.println("[ABCoroutines] Uncaught in ${ctx[CoroutineName]}: ${t::class.simpleName}: ${t.message}")
            // Called only for uncaught failures of launch-style coroutines; an async failure stays
            // in its Deferred until awaited.
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            System.err.println(sw.toString())
        }

    /**
     * Non-closable view of the underlying VT executor (safe to expose).
     */
    private class NonShutdownExecutor(private val delegate: ExecutorService) : Executor {
        /**
         * Only execute is forwarded; callers see a plain Executor and cannot reach shutdown. After
         * shutdown, the executor rejects new tasks.
         */
        override fun execute(command: Runnable) = delegate.execute(command)
        override fun toString(): String = "NonShutdown($delegate)"
    }

    /**
     * Dispatcher wrapper that **cannot** be closed by library code.
     */
    private class NonCloseableDispatcher(private val delegate: ExecutorCoroutineDispatcher) :
        CoroutineDispatcher() {
        /**
         * Only dispatch is forwarded; this is not an ExecutorCoroutineDispatcher, so callers
         * cannot close the shared one.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) =
            delegate.dispatch(context, block)
        override fun toString(): String = "NonCloseable($delegate)"
    }

    // ---- VT dispatcher initialization ----
    /**
     * Ensure virtual-thread backing executor + dispatcher are initialized (unless shut down).
     */
    public fun ensureRunning() {
        // Once stopped, this returns without rebuilding, and the getters below then fail with
        // IllegalStateException until reset clears the flag.
        if (stopped.get()) return
        // The lock makes concurrent first callers create one executor; the null check is repeated
        // under the lock for that reason.
        synchronized(this) {
            // Checked again under the lock, which shutdown also takes to set the flag, so nothing is
            // built after a shutdown has begun.
            if (!stopped.get() && (execRef.get() == null || dispRef.get() == null)) {
                // One new virtual thread per task, with no pool size limit.
                val exec = Executors.newVirtualThreadPerTaskExecutor()
                val disp = exec.asCoroutineDispatcher()
                execRef.set(exec)
                dispRef.set(disp)
                // Runs on each rebuild, but the hook flag limits registration to the first one.
                registerShutdownHookOnce()
            }
        }
    }

    /**
     * A JDK 21 **virtual-thread** backing `executor`.
     * Use when you need Java-style execution APIs.
     */
    @Suppress("unused")
    public val virtualThreadExecutor: Executor
        get() {
            // After shutdown this does not rebuild, so the getter fails with IllegalStateException
            // until reset.
            ensureRunning()
            return NonShutdownExecutor(
                execRef.get() ?: error("VT executor not initialized")
            )
        }

    /**
     * Returns `true` once initialized and until [shutdown] is called.
     */
    @Suppress("unused")
    public val isRunning: Boolean
        get() = !stopped.get() && dispRef.get() != null

    // ---- public dispatchers ----
    /**
     * Default **virtual-thread** dispatcher (when on JDK 21).
     * Use for controlled blocking / lightweight concurrency.
     *
     */
    public val virtualThreads: CoroutineDispatcher
        get() {
            // A new wrapper is built on every read; wrappers compare by identity, so two reads are
            // never equal dispatchers.
            ensureRunning()
            // Never close this global VT dispatcher.
            return NonCloseableDispatcher(
                dispRef.get() ?: error("VT dispatcher not initialized")
            )
        }

    /**
     * Default CPU dispatcher — use for computation-bound work.
     */
    public val CPU: CoroutineDispatcher get() = Dispatchers.Default

    /**
     * Default IO dispatcher — use for blocking I/O that should not consume the VT pool.
     */
    public val IO: CoroutineDispatcher get() = Dispatchers.IO

    /**
     * Ambient, app-wide scope (SupervisorJob + virtual threads + CoroutineName("abc-app")).
     * - Survives Activities/ViewModels.
     * - Ideal for “globals”/housekeeping or fire-and-forget work that isn't tied to a UI lifecycle.
     *
     * **Helpers (launchVT, asyncVT) default to this scope.**
     */
    public val applicationScope: CoroutineScope
        get() {
            ensureRunning()
            val existing = appScopeRef.get()
            // Fast path; once a scope is stored it is returned unchanged until shutdown.
            if (existing != null) return existing
            val job = SupervisorJob()
            val scope = CoroutineScope(job + virtualThreads + CoroutineName("abc-app") + defaultExceptionHandler)
            // compare-and-set so we don't create two ambient scopes
            return if (appScopeRef.compareAndSet(null, scope)) scope else {
                // The losing scope was never returned to anyone, so cancelling its SupervisorJob
                // affects no work.
                scope.cancel() // discard the extra
                appScopeRef.get()!!
            }
        }

    // ---- intentional scopes (structured concurrency) ----
    /**
     * New scope on the [virtualThreads] dispatcher.
     *
     * - SupervisorJob: one child failure won’t kill the parent.
     * - [defaultExceptionHandler] ensures uncaught errors are visible.
     */
    public fun newScope(
        name: String= "abc-scope"
    ): CoroutineScope =
        CoroutineScope(SupervisorJob() + virtualThreads +
                CoroutineName(name) + defaultExceptionHandler)

    /**
     * New scope bound to the VT dispatcher (ambient or child lifecycle).
     * Cancel this scope when the owner goes away (e.g., in onCleared()).
     */
    public fun newVirtualThreadScope(
        name: String = "abc-vt-scope"
    ): CoroutineScope {
        ensureRunning()
        return CoroutineScope(
            SupervisorJob() + virtualThreads + CoroutineName(name) + defaultExceptionHandler
        )
    }

    // ---- convenience adapters ----
    /**
     * Blocking adapter for tests/CLI that runs on the **VT** dispatcher.
     */
    public fun <T> runBlockingVT(block: suspend CoroutineScope.() -> T): T {
        ensureRunning()
        return runBlocking(virtualThreads + CoroutineName("abc-runBlocking"), block)
    }

    // ---- launch / async helpers (VT by default) ----
    /**
     * Launch on **virtual threads** by default; default scope = [applicationScope].
     * If [name] is null, the scope's existing CoroutineName (if any) is preserved.
     * If [name] is provided, it overrides just for this launch.
     */
    public fun launchVT(
        scope: CoroutineScope = applicationScope,
        name: String? = null,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // A null name adds nothing, so the scope's name is kept; for example, with
        // applicationScope a null name stays "abc-app" and "sync" gives "sync".
        val nameCtx = name?.let { CoroutineName(it) } ?: EmptyCoroutineContext
        // A dispatcher in the launch context overrides the scope's own one, so the block runs on
        // virtual threads even for a scope built on IO.
        return scope.launch(virtualThreads + nameCtx, start, block)
    }

    /**
     * Async on **virtual threads** by default; default scope = [applicationScope].
     * If [name] is null, the scope's existing CoroutineName (if any) is preserved.
     * If [name] is provided, it overrides just for this launch.
     */
    public fun <T> asyncVT(
        scope: CoroutineScope = applicationScope,
        name: String? = null,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T> {
        val nameCtx = name?.let { CoroutineName(it) } ?: EmptyCoroutineContext
        return scope.async(virtualThreads + nameCtx, start, block)
    }

    // ---- dispatcher shifts (suspending) ----
    /**
     * Shift to an explicit dispatcher temporarily and return to caller context.
     */
    public suspend fun <T> hopTo(
        dispatcher: CoroutineDispatcher,
        block: suspend CoroutineScope.() -> T
    ): T = withContext(dispatcher, block)

    /**
     * Shift to **virtual threads** temporarily and return to caller context.
     */
    public suspend fun <T> onVT(block: suspend CoroutineScope.() -> T): T =
        withContext(virtualThreads, block)

    // ---- diagnostics / composition ----
    /**
     * Add a CoroutineName to a context (useful with launchVT/asyncVT).
     */
    public fun named(name: String, ctx: CoroutineContext = EmptyCoroutineContext): CoroutineContext =
        ctx + CoroutineName(name)

    // ---- lifecycle control ----
    /**
     * Shut down the VT executor and its dispatcher (safe to call multiple times).
     * Does NOT close `Dispatchers.IO` (global, JVM-lifetime) — we never close shared dispatchers.
     * We also cancel the ambient applicationScope.
     */
    @Suppress("unused")
    public fun shutdown(timeout: Long = 2, unit: TimeUnit = TimeUnit.SECONDS) {
        // Set before teardown, under the lock ensureRunning builds in, so later ensureRunning calls
        // return instead of rebuilding what is being closed.
        synchronized(this) { stopped.set(true) }
        try {
            // getAndSet(null) makes a second shutdown call find nothing to cancel or close.
            appScopeRef.getAndSet(null)?.cancel("ABCoroutines shutdown")
            dispRef.getAndSet(null)?.close()
        } catch (_: Throwable) { /* best-effort shutdown */ }
        finally {
            // In finally, so the executor is still stopped and awaited if cancelling or closing
            // threw.
            execRef.getAndSet(null)?.let { ex ->
                ex.shutdown()
                // Waits up to the timeout (2 seconds by default), then interrupts tasks still
                // running.
                if (!ex.awaitTermination(timeout, unit)) ex.shutdownNow()
            }
        }
    }

    /**
     * Test helper: reset internal state and allow reinitialization.
     * @param force if true, resets even without a prior shutdown(); if false and not shut down, this method will throw.
     *              shutdown() is always called to cancel scopes and stop executors; reinitialization happens on next use.
     */
    @Suppress("unused")
    public fun reset(force: Boolean = false) {
        // Throws IllegalStateException unless forced or already shut down.
        if (!force && !stopped.get()) {
            throw IllegalStateException("Call shutdown() first or set force=true to reset without prior shutdown")
        }
        // Best-effort cleanup
        shutdown()
        // Cleared only after shutdown has finished, so the next ensureRunning builds a fresh
        // executor and dispatcher.
        stopped.set(false)
    }

    /**
     * Register a JVM shutdown hook exactly once.
     * Calls shutdown() to close the VT dispatcher/executor safely at JVM exit.
     */
    private fun registerShutdownHookOnce() {
        if (hookRegistered.compareAndSet(false, true)) {
            // The hook calls shutdown at exit, so it acts on whatever executor is current then,
            // including one rebuilt after reset.
            Runtime.getRuntime().addShutdownHook(Thread(
                Runnable {
                    // Failures are swallowed so nothing is thrown from the hook during JVM exit.
                    try { shutdown() }
                    catch (_: Throwable) { /* ignore at exit */ }
                },
                "abcoroutines-shutdown-hook"
            ))
        }
    }
}
