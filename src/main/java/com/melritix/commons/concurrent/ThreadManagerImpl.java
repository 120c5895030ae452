/*
 * Runs caller work on threads and executor pools while keeping a registry of the tasks it wraps
 * that are still pending or running, so that closing the manager can wait for that work and report
 * what did not finish. Each public method other than close first acquires the shutdown
 * synchronizer, fails with IllegalStateException when refused, and releases it in a finally block.
 * Runnables and callables are wrapped in TrackedRunnable or TrackedCallable, added to the shared
 * tasks set before being handed to a thread or pool, and remove themselves when they return or
 * throw. Pools handed out are TrackedExecutorService wrappers, and created ones are recorded in
 * the executors set. close() stops new entry, shuts every pool down, then waits against one
 * deadline for the pools and then for leftover tasks, logging stack traces for any that overrun.
 */
package com.melritix.commons.concurrent;

import com.melritix.commons.collection.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mutable state lives in concurrent sets and the shutdown synchronizer; every field below is
 * created per instance, so two managers never share pools or task registries.
 */
@ThreadSafe
public class ThreadManagerImpl
    implements ThreadManager
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Floor, in milliseconds, for each individual wait in close(); even after the overall deadline
     * has passed, each pool and each leftover task still gets at least one second, so closing with
     * N stuck items takes about N extra seconds.
     */
    private static final long MIN_WAIT_TIME = 1000L;

    /**
     * Returned when no thread is running a task; close() tests for length zero to fall back to the
     * creation trace.
     */
    private static StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    /**
     * Total budget for close(), counted from just after the pools are told to shut down; the
     * constructor rejects zero or negative values.
     */
    private final long shutdownTaskTimeoutMillis;
    /**
     * Handed out by getThreadFactory; each thread it makes goes through createThread and so is
     * registered as a tracked task.
     */
    private final ThreadFactory trackedThreadFactory = new TrackedThreadFactory();
    /**
     * Backs every pool the manager builds; its threads are not registered themselves, because the
     * pool wrappers register each submitted task instead.
     */
    private final ThreadFactory untrackedThreadFactory = new ThreadFactory() {
        public Thread newThread(final Runnable r)
        {
            return ThreadManagement.createThread(r, "Unnamed Task");
        }
    };
    /**
     * Cached pool creating threads on demand; it is not in the executors set, so close() shuts it
     * down and awaits it separately.
     */
    private final TrackedExecutorService sharedExecutor = new RestrictedTrackedExecutorService(
        Executors.newCachedThreadPool(untrackedThreadFactory));
    /**
     * Has a single core thread, so tasks scheduled on the shared scheduler run one at a time and a
     * long task delays the rest.
     */
    private final TrackedScheduledExecutorService sharedScheduledExecutor = new RestrictedTrackedScheduledExecutorService(
        makeScheduledExecutorService(1, untrackedThreadFactory));

    /**
     * A wrapper is added before it can start and removes itself in its run or call finally block,
     * so whatever remains here at close() is work not yet finished.
     */
    private final Set<TrackedTask> tasks = new ConcurrentHashSet<TrackedTask>();
    /**
     * Entries are added by the create methods and never removed, so close() shuts down and awaits
     * every pool ever created, including ones callers already shut down.
     */
    private final Set<TrackedExecutorService> executors = new ConcurrentHashSet<TrackedExecutorService>();

    /**
     * acquire must succeed before a method touches the registries, and close() waits for
     * outstanding acquisitions to be released before shutting pools down.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Creates a new thread manager with a specified timeout for completing tracked tasks during
     * shutdown.
     * 
     * @param shutdownTaskTimeoutMillis the maximum amount of time, in milliseconds, to wait for completion
     *                                  of active tasks when shutting down the thread manager
     */
    public ThreadManagerImpl(final long shutdownTaskTimeoutMillis)
    {
        if (shutdownTaskTimeoutMillis <= 0L) {
            throw new IllegalArgumentException("shutdownTaskTimeout must be greater than zero");
        }

        this.shutdownTaskTimeoutMillis = shutdownTaskTimeoutMillis;
    }

    /**
     * Used for the shared scheduler and the created scheduled pools, so they share the cancel
     * policy set below.
     */
    private static ScheduledExecutorService makeScheduledExecutorService(final int threadCount,
                                                                         final ThreadFactory threadFactory)
    {
        ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(threadCount,
                                                                                threadFactory);
        // Cancelled tasks leave the work queue at cancellation instead of staying queued until
        // their delay elapses.
        stpe.setRemoveOnCancelPolicy(true);
        return stpe;
    }

    public Thread createThread(final Runnable r)
        throws IllegalStateException
    {
        return createThread(r, "Unnamed Task");
    }

    /**
     * Builds a thread that runs a TrackedRunnable around r under the given name; the wrapper stays
     * in tasks until its run completes, so close() waits for it.
     */
    public Thread createThread(final Runnable r,
                               final String name)
        throws IllegalStateException
    {
        if (r == null) {
            throw new IllegalArgumentException("r is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        // A false result is treated as the manager being shut down; the acquire/release bracket
        // lets close() wait for this call to finish registering.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            TrackedRunnable trackedTask = new TrackedRunnable(name, r);
            // The thread runs the wrapper, not r, so the wrapper records the thread for stack
            // traces and unregisters itself when r finishes.
            Thread thread = ThreadManagement.createThread(trackedTask, name);
            // Registered only after thread creation succeeds, so a failure there leaves nothing in
            // tasks.
            tasks.add(trackedTask);
            return thread;
        }
        finally {
            shutdown.release();
        }
    }

    public void performInThread(final Runnable r)
        throws IllegalStateException
    {
        performInThread(r, "Unnamed Task");
    }

    /**
     * Wraps r and hands the wrapper to ThreadManagement.performInThread under the given name,
     * registering it so close() waits for it.
     */
    public void performInThread(final Runnable r,
                                final String name)
        throws IllegalStateException
    {
        if (r == null) {
            throw new IllegalArgumentException("r is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            TrackedRunnable trackedTask = new TrackedRunnable(name, r);
            // Registered before hand-off because the wrapper may finish and remove itself before
            // performInThread returns; adding afterwards could leave a finished task in the set.
            tasks.add(trackedTask);
            try {
                ThreadManagement.performInThread(trackedTask, name);
            }
            catch (RuntimeException re) {
                // A failing hand-off withdraws the entry before rethrowing, so close() does not
                // wait on work that was never handed off.
                tasks.remove(trackedTask);
                throw re;
            }
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Acquires only to test the shutdown state; the returned factory calls createThread on every
     * newThread, so a factory obtained earlier starts throwing IllegalStateException after
     * close().
     */
    public ThreadFactory getThreadFactory()
        throws IllegalStateException
    {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            return trackedThreadFactory;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * The check covers only obtaining the pool; later submissions are not gated by the
     * synchronizer and are rejected by the underlying pool once close() has shut it down.
     */
    public ExecutorService getSharedExecutorService()
        throws IllegalStateException
    {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            return sharedExecutor;
        }
        finally {
            shutdown.release();
        }
    }

    public ScheduledExecutorService getSharedScheduledExecutorService()
    {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            return sharedScheduledExecutor;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Builds a fixed pool of threadCount untracked threads, wraps it for task tracking and records
     * it for close(); threadCount below 1 is rejected before the shutdown check.
     */
    public ExecutorService createFixedExecutorService(final int threadCount)
    {
        if (threadCount < 1) {
            throw new IllegalArgumentException("threadCount must be greater than zero");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            TrackedExecutorService executor = new TrackedExecutorService(
                Executors.newFixedThreadPool(threadCount, untrackedThreadFactory));
            // Recorded while the synchronizer is held, so close(), which waits for outstanding
            // acquisitions first, always finds this pool in executors.
            executors.add(executor);
            return executor;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Threads are named from baseName by SequentialNameThreadFactory, which delegates creation to
     * untrackedThreadFactory; otherwise identical to the one-argument form.
     */
    public ExecutorService createFixedExecutorService(final int threadCount,
                                                      final String baseName)
    {
        if (threadCount < 1) {
            throw new IllegalArgumentException("threadCount must be greater than zero");
        }
        if (baseName == null) {
            throw new IllegalArgumentException("baseName is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            TrackedExecutorService executor = new TrackedExecutorService(
                Executors.newFixedThreadPool(threadCount, new SequentialNameThreadFactory(
                    baseName, untrackedThreadFactory)));
            executors.add(executor);
            return executor;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Scheduled counterpart of createFixedExecutorService, built through
     * makeScheduledExecutorService so cancelled tasks are purged.
     */
    public ScheduledExecutorService createScheduledExecutorService(final int threadCount)
    {
        if (threadCount < 1) {
            throw new IllegalArgumentException("threadCount must be greater than zero");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            TrackedScheduledExecutorService executor = new TrackedScheduledExecutorService(
                makeScheduledExecutorService(threadCount, untrackedThreadFactory));
            executors.add(executor);
            return executor;
        }
        finally {
            shutdown.release();
        }
    }

    public ScheduledExecutorService createScheduledExecutorService(final int threadCount,
                                                                   final String baseName)
    {
        if (threadCount < 1) {
            throw new IllegalArgumentException("threadCount must be greater than zero");
        }
        if (baseName == null) {
            throw new IllegalArgumentException("baseName is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("thread manager is shut down");
        }
        try {
            TrackedScheduledExecutorService executor = new TrackedScheduledExecutorService(
              makeScheduledExecutorService(threadCount,
                  new SequentialNameThreadFactory(baseName, untrackedThreadFactory)));
            executors.add(executor);
            return executor;
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Proceeds only when shutdown.shutdown() returns true, otherwise returns at once; timeouts are
     * logged, never thrown, so close() always returns once the waits end.
     */
    public void close()
    {
        if (shutdown.shutdown()) {
            // wait for all managed thread creation and execution calls to complete
            shutdown.waitForShutdown();

            // send the signal for all executors to shutdown
            sharedExecutor.shutdownInternal();
            // shutdownInternal is used for all pools because the restricted shared wrappers throw
            // UnsupportedOperationException from shutdown().
            sharedScheduledExecutor.shutdownInternal();
            // Shutdown only stops new submissions; under the ScheduledThreadPoolExecutor defaults,
            // delayed one-shot tasks already queued still run, so they are among the tasks waited
            // on below.
            for (TrackedExecutorService executor : executors) {
                executor.shutdownInternal();
            }

            // deadline for all executors and tasks to complete
            long waitUntil = System.currentTimeMillis() + shutdownTaskTimeoutMillis;
            // The deadline is fixed once and each wait gets what remains, floored at
            // MIN_WAIT_TIME: with a 10000 ms timeout and a shared pool taking 4000 ms, the
            // scheduler gets about 6000 ms; with a 200 ms timeout the first wait still gets 1000
            // ms.
            long waitTimeMillis = Math.max(MIN_WAIT_TIME, waitUntil - System.currentTimeMillis());

            // wait for the shared executor to shutdown
            if (!ThreadUtils.awaitTerminationUninterruptibly(sharedExecutor,
                waitTimeMillis, TimeUnit.MILLISECONDS)) {
                // A timed-out pool is only logged; close() moves on to the next wait without
                // calling shutdownNow.
                LOGGER.warn("timed out waiting for shared executor to finish");
            }

            // wait for the shared scheduled executor to shutdown
            waitTimeMillis = Math.max(MIN_WAIT_TIME, waitUntil - System.currentTimeMillis());
            if (!ThreadUtils.awaitTerminationUninterruptibly(sharedScheduledExecutor,
                waitTimeMillis, TimeUnit.MILLISECONDS)) {
                LOGGER.warn("timed out waiting for shared scheduled executor to finish");
            }

            // wait for the created executors to shutdown
            for (TrackedExecutorService executor : executors) {
                waitTimeMillis = Math.max(MIN_WAIT_TIME, waitUntil - System.currentTimeMillis());
                // Pools are awaited in set iteration order, each with the remaining budget, so a
                // slow early pool shrinks later waits to the one-second floor.
                if (!ThreadUtils.awaitTerminationUninterruptibly(executor,
                    waitTimeMillis, TimeUnit.MILLISECONDS)) {
                    LOGGER.warn("timed out waiting for created executor to finish");
                }
            }

            // wait for all tasks to finish or timeout
            for (TrackedTask task : tasks) {
                // Tasks still registered here include threads from createThread and
                // performInThread and any pool task that has not yet removed itself.
                waitTimeMillis = Math.max(MIN_WAIT_TIME, waitUntil - System.currentTimeMillis());
                // False means the task's latch was not released within the wait.
                if (!task.await(waitTimeMillis)) {
                    String message = "task stack trace follows";
                    // Live stack of the thread currently running the task, showing where it is
                    // blocked.
                    StackTraceElement[] stackTrace = task.getTaskStackTrace();
                    if (stackTrace.length == 0) {
                        // An empty trace means no thread is running the wrapper right now, such as
                        // a queued pool task or a created thread not yet running, so the stack
                        // captured when the wrapper was built is logged instead.
                        stackTrace = task.getCreationStackTrace();
                        message = "no task stack trace available; task creation stack trace follows";
                    }

                    // Never thrown; it only carries the chosen trace so the logger prints it with
                    // the warning.
                    Exception e = new Exception(message);
                    e.setStackTrace(stackTrace);
                    LOGGER.warn("timed out waiting for asynchronous task to finish: " + task.getName(), e);
                }
            }
        }
    }

    /**
     * Holds a task's display name, a latch released when the wrapped work ends, the thread running
     * it while it runs, and the stack of whoever built it.
     */
    private abstract class TrackedTask
    {
        private final String name;

        /**
         * Written by the worker on entry and exit and read by close()'s thread, hence the lock.
         */
        @GuardedBy("threadLock")
        protected Thread thread;
        protected final Object threadLock = new Object();
        /**
         * Released in the wrapper's finally block, whether the work returns or throws; after that
         * await returns true at once.
         */
        protected final CountDownLatch completedLatch = new CountDownLatch(1);
        /**
         * Captured on the constructing thread, so it shows the caller that created or submitted
         * the task rather than the worker.
         */
        protected final StackTraceElement[] creationStackTrace;

        public TrackedTask(final String name)
        {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }

            this.name = name;

            creationStackTrace = Thread.currentThread().getStackTrace();
        }

        public String getName()
        {
            return name;
        }

        public boolean await(long timeoutMillis)
        {
            return ThreadUtils.awaitUninterruptibly(completedLatch, timeoutMillis,
                TimeUnit.MILLISECONDS);
        }

        /**
         * The lock keeps this read consistent with run or call setting and clearing the field.
         */
        public StackTraceElement[] getTaskStackTrace()
        {
            synchronized (threadLock) {
                return (thread != null) ? thread.getStackTrace() : EMPTY_STACK_TRACE;
            }
        }

        public StackTraceElement[] getCreationStackTrace()
        {
            return creationStackTrace;
        }
    }

    /**
     * Wraps Runnables for created threads, performInThread and Runnable submissions to the tracked
     * pools.
     */
    private class TrackedRunnable
        extends TrackedTask
        implements Runnable
    {
        private final Runnable runnable;

        public TrackedRunnable(final String name,
                               final Runnable runnable)
        {
            super(name);

            if (runnable == null) {
                throw new IllegalArgumentException("runnable is null");
            }

            this.runnable = runnable;
        }

        /**
         * Exceptions from the wrapped runnable propagate unchanged after the finally block has
         * unregistered the task and released the latch.
         */
        public void run()
        {
            try {
                synchronized (threadLock) {
                    thread = Thread.currentThread();
                }
                runnable.run();
            }
            finally {
                // Removal comes before the latch release, so once close() sees the task complete
                // it is already out of the set.
                tasks.remove(this);
                completedLatch.countDown();
                synchronized (threadLock) {
                    // Cleared so a trace taken after completion is empty instead of showing
                    // unrelated later work on a reused pool thread.
                    thread = null;
                }
            }
        }
    }

    /**
     * Wraps Callables for submit, invokeAll, invokeAny and scheduling of a Callable.
     */
    private class TrackedCallable<T>
        extends TrackedTask
        implements Callable<T>
    {
        private final Callable<T> callable;

        public TrackedCallable(final String name,
                               final Callable<T> callable)
        {
            super(name);

            if (callable == null) {
                throw new IllegalArgumentException("callable is null");
            }

            this.callable = callable;
        }

        /**
         * Same bookkeeping as TrackedRunnable.run; the callable's result or exception passes
         * through unchanged, so the pool's Future reports it as usual.
         */
        public T call()
            throws Exception
        {
            try {
                synchronized (threadLock) {
                    thread = Thread.currentThread();
                }
                return callable.call();
            }
            finally {
                tasks.remove(this);
                completedLatch.countDown();
                synchronized (threadLock) {
                    thread = null;
                }
            }
        }
    }

    /**
     * Each newThread goes through the manager's createThread with the default "Unnamed Task" name,
     * so it throws IllegalStateException once the manager is shut down.
     */
    private class TrackedThreadFactory
        implements ThreadFactory
    {
        public Thread newThread(final Runnable r)
        {
            if (r == null) {
                throw new IllegalArgumentException("r is null");
            }
            return ThreadManagerImpl.this.createThread(r);
        }
    }

    /**
     * Forwards lifecycle calls to the wrapped pool and wraps every submitted Runnable or Callable
     * so it is registered in tasks while pending or running.
     */
    private class TrackedExecutorService
        implements ExecutorService
    {
        private final ExecutorService executor;

        public TrackedExecutorService(ExecutorService executor)
        {
            if (executor == null) {
                throw new IllegalArgumentException("executor is null");
            }

            this.executor = executor;
        }

        /**
         * Shutdown path used by close(), separate from shutdown() so subclasses can forbid callers
         * to shut down while close() still can.
         */
        public void shutdownInternal()
        {
            executor.shutdown();
        }

        /**
         * Callers may shut a created pool down themselves; it stays in executors and close() then
         * only awaits its termination.
         */
        public void shutdown()
        {
            executor.shutdown();
        }

        /**
         * The returned Runnables are the pool's queued objects, not the originally submitted ones.
         */
        public List<Runnable> shutdownNow()
        {
            return executor.shutdownNow();
        }

        public boolean isShutdown()
        {
            return executor.isShutdown();
        }

        public boolean isTerminated()
        {
            return executor.isTerminated();
        }

        public boolean awaitTermination(long timeout,
                                        TimeUnit unit)
            throws InterruptedException
        {
            return executor.awaitTermination(timeout, unit);
        }

        /**
         * Each submit form registers the wrapper before handing it to the pool, because a fast
         * task can finish and remove itself before submit returns; on rejection the entry is
         * withdrawn and the exception rethrown.
         */
        public <T> Future<T> submit(final Callable<T> callable)
        {
            TrackedCallable<T> trackedTask = new TrackedCallable<T>("Unnamed Task", callable);
            tasks.add(trackedTask);
            try {
                return executor.submit(trackedTask);
            }
            catch (RuntimeException re) {
                tasks.remove(trackedTask);
                throw re;
            }
        }

        public <T> Future<T> submit(final Runnable runnable,
                                    final T result)
        {
            TrackedRunnable trackedTask = new TrackedRunnable("Unnamed Task", runnable);
            tasks.add(trackedTask);
            try {
                return executor.submit(trackedTask, result);
            }
            catch (RuntimeException re) {
                tasks.remove(trackedTask);
                throw re;
            }
        }

        public Future<?> submit(final Runnable runnable)
        {
            TrackedRunnable trackedTask = new TrackedRunnable("Unnamed Task", runnable);
            tasks.add(trackedTask);
            try {
                return executor.submit(trackedTask);
            }
            catch (RuntimeException re) {
                tasks.remove(trackedTask);
                throw re;
            }
        }

        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> callables)
            throws InterruptedException
        {
            if (callables == null) {
                throw new IllegalArgumentException("callables is null");
            }

            // One wrapper per callable in iteration order, so the returned futures line up with
            // the caller's collection.
            Collection<TrackedCallable<T>> trackedTasks = new ArrayList<TrackedCallable<T>>(callables.size());
            for (Callable<T> callable : callables) {
                TrackedCallable<T> trackedTask = new TrackedCallable<T>("Unnamed Task", callable);
                tasks.add(trackedTask);
                trackedTasks.add(trackedTask);
            }

            try {
                // Wrappers that ran have already removed themselves; removing them again below
                // leaves the set unchanged.
                return executor.invokeAll(trackedTasks);
            }
            finally {
                // invokeAll may cancel some tasks before they start, so none stay registered.
                for (TrackedCallable<T> trackedTask : trackedTasks) {
                    tasks.remove(trackedTask);
                }
            }
        }

        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> callables,
                                             long timeout,
                                             TimeUnit unit)
            throws InterruptedException
        {
            if (callables == null) {
                throw new IllegalArgumentException("callables is null");
            }

            Collection<TrackedCallable<T>> trackedTasks = new ArrayList<TrackedCallable<T>>(callables.size());
            for (Callable<T> callable : callables) {
                TrackedCallable<T> trackedTask = new TrackedCallable<T>("Unnamed Task", callable);
                tasks.add(trackedTask);
                trackedTasks.add(trackedTask);
            }

            try {
                return executor.invokeAll(trackedTasks, timeout, unit);
            }
            finally {
                // invokeAll may cancel some tasks before they start, so none stay registered.
                for (TrackedCallable<T> trackedTask : trackedTasks) {
                    tasks.remove(trackedTask);
                }
            }
        }

        /**
         * Returns the first successful result or throws ExecutionException if none succeed;
         * callable exceptions reach the pool unchanged because TrackedCallable rethrows them.
         */
        public <T> T invokeAny(Collection<? extends Callable<T>> callables)
            throws InterruptedException,
                ExecutionException
        {
            if (callables == null) {
                throw new IllegalArgumentException("callables is null");
            }

            Collection<TrackedCallable<T>> trackedTasks = new ArrayList<TrackedCallable<T>>(callables.size());
            for (Callable<T> callable : callables) {
                TrackedCallable<T> trackedTask = new TrackedCallable<T>("Unnamed Task", callable);
                tasks.add(trackedTask);
                trackedTasks.add(trackedTask);
            }

            try {
                return executor.invokeAny(trackedTasks);
            }
            finally {
                // invokeAny may cancel or never start some tasks, so none stay registered.
                for (TrackedCallable<T> trackedTask : trackedTasks) {
                    tasks.remove(trackedTask);
                }
            }
        }

        /**
         * Throws TimeoutException if no callable succeeds in time; cleanup is the same as the
         * untimed form.
         */
        public <T> T invokeAny(Collection<? extends Callable<T>> callables,
                               long timeout,
                               TimeUnit unit)
            throws InterruptedException,
                ExecutionException,
                TimeoutException
        {
            if (callables == null) {
                throw new IllegalArgumentException("callables is null");
            }

            Collection<TrackedCallable<T>> trackedTasks = new ArrayList<TrackedCallable<T>>(callables.size());
            for (Callable<T> callable : callables) {
                TrackedCallable<T> trackedTask = new TrackedCallable<T>("Unnamed Task", callable);
                tasks.add(trackedTask);
                trackedTasks.add(trackedTask);
            }

            try {
                return executor.invokeAny(trackedTasks, timeout, unit);
            }
            finally {
                // invokeAny may cancel or never start some tasks, so none stay registered.
                for (TrackedCallable<T> trackedTask : trackedTasks) {
                    tasks.remove(trackedTask);
                }
            }
        }

        /**
         * With no Future, an exception from the runnable reaches the worker thread after the
         * wrapper's finally block has already unregistered the task.
         */
        public void execute(final Runnable runnable)
        {
            TrackedRunnable trackedTask = new TrackedRunnable("Unnamed Task", runnable);
            tasks.add(trackedTask);
            try {
                executor.execute(trackedTask);
            }
            catch (RuntimeException re) {
                tasks.remove(trackedTask);
                throw re;
            }
        }
    }

    /**
     * One-shot schedules are tracked like submissions; periodic ones are passed straight to the
     * pool.
     */
    private class TrackedScheduledExecutorService
        extends TrackedExecutorService
        implements ScheduledExecutorService
    {
        /**
         * The same object the superclass wraps, kept with its scheduled type for the schedule
         * methods.
         */
        private final ScheduledExecutorService scheduledExecutor;

        public TrackedScheduledExecutorService(ScheduledExecutorService scheduledExecutor)
        {
            super(scheduledExecutor);
            if (scheduledExecutor == null) {
                throw new IllegalArgumentException("scheduledExecutor is null");
            }

            this.scheduledExecutor = scheduledExecutor;
        }

        /**
         * Registered at scheduling time, so close() waits, up to the deadline, for a delayed task
         * whose delay has not yet elapsed.
         */
        public ScheduledFuture<?> schedule(final Runnable runnable,
                                           final long delay,
                                           final TimeUnit unit)
        {
            TrackedRunnable trackedTask = new TrackedRunnable("Unnamed Task", runnable);
            tasks.add(trackedTask);
            try {
                return scheduledExecutor.schedule(trackedTask, delay, unit);
            }
            catch (RuntimeException re) {
                tasks.remove(trackedTask);
                throw re;
            }
        }

        public <V> ScheduledFuture<V> schedule(final Callable<V> callable,
                                               final long delay,
                                               final TimeUnit unit)
        {
            TrackedCallable<V> trackedTask = new TrackedCallable<V>("Unnamed Task", callable);
            tasks.add(trackedTask);
            try {
                return scheduledExecutor.schedule(trackedTask, delay, unit);
            }
            catch (RuntimeException re) {
                tasks.remove(trackedTask);
                throw re;
            }
        }

        /**
         * The command is not wrapped, so close() covers it only through the pool's termination; by
         * the ScheduledThreadPoolExecutor default a periodic task stops repeating once the pool is
         * shut down.
         */
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command,
                                                      long initialDelay,
                                                      long period,
                                                      TimeUnit unit)
        {
            // periodic tasks are not tracked
            return scheduledExecutor.scheduleAtFixedRate(command, initialDelay, period, unit);
        }

        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command,
                                                         long initialDelay,
                                                         long delay,
                                                         TimeUnit unit)
        {
            // periodic tasks are not tracked
            return scheduledExecutor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        }
    }

    /**
     * The same instance is returned to every caller of getSharedExecutorService, so callers may
     * submit but not shut it down; close() stops it through shutdownInternal.
     */
    private class RestrictedTrackedExecutorService
        extends TrackedExecutorService
    {
        public RestrictedTrackedExecutorService(ExecutorService executor)
        {
            super(executor);
        }

        public void shutdown()
        {
            throw new UnsupportedOperationException();
        }

        public List<Runnable> shutdownNow()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Scheduled counterpart for the shared scheduler, with the same shutdown restrictions.
     */
    private class RestrictedTrackedScheduledExecutorService
        extends TrackedScheduledExecutorService
    {
        public RestrictedTrackedScheduledExecutorService(ScheduledExecutorService scheduledExecutor)
        {
            super(scheduledExecutor);
        }

        public void shutdown()
        {
            throw new UnsupportedOperationException();
        }

        public List<Runnable> shutdownNow()
        {
            throw new UnsupportedOperationException();
        }
    }
}
