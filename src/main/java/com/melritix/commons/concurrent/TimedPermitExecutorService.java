/*
 * Runs submitted tasks on a cached thread pool, while a permit count, a first-in-first-out wait
 * queue and one lock decide when each task may start. submitInternal either takes a permit or
 * queues the task. Each started PermitTask arms a timer on a one-thread scheduler, and whichever
 * fires first, the timer or the task's completion hook, calls releasePermit. That either starts
 * the next queued task or returns the permit to the count. An expired permit is handed on while
 * its task may still run, so more tasks than the permit count can run at once.
 */
package com.melritix.commons.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits the number of tasks that can be started at any one time based on a
 * pool of permits.  A task gives its permit back when its future completes, or
 * when the permit expires after a fixed time, whichever happens first.
 *
 * Differs from normal fixed size thread pools, because the waiting tasks are
 * not queued in the executor's internal queue; they are buffered in the permit
 * logic until a permit becomes available.
 */
@ThreadSafe
public class TimedPermitExecutorService implements ExecutorService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by all instances, so each default-constructed executor gets a distinct thread name
     * prefix such as "TimedPermitExecutorService-3".
     */
    private static final AtomicInteger INSTANCE_ID = new AtomicInteger();

    /**
     * How long a started task holds its permit before its timer hands the permit on; checked to be
     * positive in the constructor.
     */
    private final long permitExpirationMillis;
    /**
     * A cached pool adds threads as tasks start, so the permit count, not this pool, limits how
     * many tasks are started.
     */
    private final ExecutorService taskExecutor;
    /**
     * One thread runs the expiry timers of all started tasks.
     */
    private final ScheduledExecutorService scheduledExecutor;
    private final Object lock = new Object();

    /**
     * Decremented when submitInternal starts a task directly, and incremented by releasePermit
     * only when no task is waiting.
     */
    @GuardedBy("lock")
    private int permits;
    /**
     * A task leaves the queue when releasePermit polls it or when its future is cancelled while it
     * is still waiting.
     */
    @GuardedBy("lock")
    private final Queue<PermitTask<?>> taskQueue = new LinkedList<>();
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * The default factory makes normal-priority threads named after a per-instance prefix.
     */
    public TimedPermitExecutorService(int permits, long permitExpirationMillis) {
        this(permits, permitExpirationMillis, new SequentialNameThreadFactory(
                "TimedPermitExecutorService-" + INSTANCE_ID.incrementAndGet(), new PriorityThreadFactory(Thread.NORM_PRIORITY)));
    }

    public TimedPermitExecutorService(int permits, long permitExpirationMillis, ThreadFactory threadFactory) {
        if (permits <= 0) {
            throw new IllegalArgumentException("maxTasks must be non-zero positive");
        }
        if (permitExpirationMillis <= 0) {
            throw new IllegalArgumentException("permitExpirationMillis must be non-zero positive");
        }
        if (threadFactory == null) {
            throw new IllegalArgumentException("threadFactory is null");
        }

        // Both pools take their threads from the same factory.
        this.taskExecutor = Executors.newCachedThreadPool(threadFactory);
        this.scheduledExecutor = Executors.newScheduledThreadPool(1, threadFactory);

        this.permitExpirationMillis = permitExpirationMillis;
        synchronized (this.lock) {
            this.permits = permits;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Helper Methods

    private <T> Future<T> submitInternal(Callable<T> callable) throws RejectedExecutionException {
        if (callable == null) {
            throw new IllegalArgumentException("callable is null");
        }

        // Built before taking the lock, so the locked section only adjusts the count or the queue.
        PermitTask<T> task = new PermitTask<T>(callable);
        boolean startNow = false;
        synchronized (this.lock) {
            // A free permit is taken even during shutdown; the start below may then be rejected by
            // the shut-down pool, and that exception reaches the caller.
            if (this.permits > 0) {
                this.permits--;
                startNow = true;
            } else if (this.shutdown.isShuttingDown()) {
                throw new RejectedExecutionException("executor is shut down");
            } else {
                this.taskQueue.add(task);
            }
        }
        // Starting happens after the lock is released, so the lock is not held while calling into
        // the other executors.
        if (startNow) {
            try {
                task.start();
            } catch (RejectedExecutionException ree) {
                // Cancelling runs done(), which finds the task not queued and gives the permit
                // back through release().
                task.cancel();
                throw ree;
            }
        }
        // For a queued task, this future completes only after a later releasePermit starts the
        // task.
        return task.getFuture();
    }

    /**
     * Runs once per PermitTask, from the expiry timer, the completion hook, or the rejection path
     * here. Each pass either starts one queued task, which inherits the permit, or finds the queue
     * empty and increments the count. Example: with three tasks queued and the pool rejecting the
     * first, that task is cancelled and the next pass tries the second.
     */
    private void releasePermit() {

        // Hand the permit to the next queued task, or return it to the pool.
        PermitTask<?> task = null;
        do {
            synchronized (this.lock) {
                if ((task = this.taskQueue.poll()) == null) {
                    this.permits++;
                }
            }
            if (task != null) {
                try {
                    task.start();
                    // Clearing task ends the loop once a queued task has taken the permit.
                    task = null;
                } catch (RejectedExecutionException ree) {
                    // The permit is marked released before cancelling, so the completion hook does
                    // not release it again; the loop passes it along the queue rather than losing
                    // it.
                    task.released.set(true);
                    task.cancel();
                }
            }
        } while (task != null);
    }

    //----------------------------------------------------------------------------------------------
    // Implementation of ExecutorService

    @Override
    public void shutdown() {
        // The inner pools are shut down only when the synchronizer's shutdown() returns true.
        // Tasks already queued stay queued; as permits come back, releasePermit tries to start
        // them, the pool rejects them, and they are cancelled.
        if (this.shutdown.shutdown()) {
            this.scheduledExecutor.shutdown();
            this.taskExecutor.shutdown();
        }
    }

    @Override
    public List<Runnable> shutdownNow() {
        if (this.shutdown.shutdown()) {
            this.scheduledExecutor.shutdown();
            // The list holds only tasks the inner pool had not begun; tasks still waiting for a
            // permit are not in it and end up cancelled the same way as after shutdown().
            return this.taskExecutor.shutdownNow();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isShutdown() {
        // Reports that shutdown was requested, not that tasks have finished.
        return this.shutdown.isShuttingDown();
    }

    @Override
    public boolean isTerminated() {
        // Follows the task pool alone; the expiry scheduler is not checked.
        return this.taskExecutor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        return this.taskExecutor.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        return submitInternal(task);
    }

    @Override
    public <T> Future<T> submit(final Runnable task, final T result) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        // Turns the runnable into a callable, so both submit forms share the permit path.
        return submitInternal(new Callable<T>() {
            @Override
            public T call() {
                task.run();
                return result;
            }
        });
    }

    @Override
    public Future<?> submit(Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        // The resulting future yields null on success.
        return submit(task, null);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        if (tasks == null) {
            throw new IllegalArgumentException("tasks is null");
        }
        if (tasks.isEmpty()) {
            return Collections.emptyList();
        }
        List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
        for (Callable<T> task : tasks) {
            // All tasks are submitted before any wait, so up to the permit count start while the
            // caller blocks on the first.
            futures.add(submit(task));
        }
        try {
            for (Future<T> future : futures) {
                try {
                    // Failures stay inside their futures; only completion is awaited.
                    future.get();
                } catch (ExecutionException ee) {
                }
            }
        } catch (InterruptedException ie) {
            for (Future<T> future : futures) {
                // cancel(false) keeps queued tasks from starting but does not interrupt running
                // ones.
                future.cancel(false);
            }
            throw ie;
        }
        return futures;
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        if (tasks == null) {
            throw new IllegalArgumentException("tasks is null");
        }
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        if (tasks.isEmpty()) {
            return Collections.emptyList();
        }
        List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
        for (Callable<T> task : tasks) {
            futures.add(submit(task));
        }
        // One deadline covers every wait. Example: with a 2 s timeout, if the first future takes
        // 1.5 s, the second gets 500 ms. After the deadline, waitMillis is zero or negative, and
        // get times out at once for any future not yet done.
        long waitUntil = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit);
        try {
            for (Future<T> future : futures) {
                try {
                    long waitMillis = waitUntil - System.currentTimeMillis();
                    future.get(waitMillis, TimeUnit.MILLISECONDS);
                } catch (ExecutionException ee) {
                }
            }
        } catch (InterruptedException ie) {
            for (Future<T> future : futures) {
                future.cancel(false);
            }
            throw ie;
        } catch (TimeoutException te) {
            for (Future<T> future : futures) {
                // On timeout every future is cancelled; those already complete keep their results,
                // and the list is returned instead of throwing.
                future.cancel(false);
            }
        }
        return futures;
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        if (tasks == null) {
            throw new IllegalArgumentException("tasks is null");
        }
        if (tasks.isEmpty()) {
            throw new IllegalArgumentException("tasks is empty");
        }
        List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
        for (Callable<T> task : tasks) {
            futures.add(submit(task));
        }
        ExecutionException savedEe = null;
        try {
            // Futures are awaited in list order, so the result comes from the first task in the
            // collection that succeeds, not necessarily the first one to finish.
            for (Future<T> future : futures) {
                try {
                    return future.get();
                } catch (ExecutionException ee) {
                    savedEe = ee;
                }
            }
        } finally {
            // Runs on success and on failure; the winning future is already done, so cancelling
            // leaves its result intact.
            for (Future<T> future : futures) {
                future.cancel(false);
            }
        }
        // Reached only when every task failed; the last failure seen is thrown.
        throw savedEe;
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (tasks == null) {
            throw new IllegalArgumentException("tasks is null");
        }
        if (tasks.isEmpty()) {
            throw new IllegalArgumentException("tasks is empty");
        }
        if (unit == null) {
            throw new IllegalArgumentException("unit is null");
        }
        List<Future<T>> futures = new ArrayList<Future<T>>(tasks.size());
        for (Callable<T> task : tasks) {
            futures.add(submit(task));
        }
        long waitUntil = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit);
        ExecutionException savedEe = null;
        TimeoutException savedTe = null;
        try {
            // After a timeout the loop goes on with negative waits, so a later future that already
            // succeeded can still be returned.
            for (Future<T> future : futures) {
                try {
                    long waitMillis = waitUntil - System.currentTimeMillis();
                    return future.get(waitMillis, TimeUnit.MILLISECONDS);
                } catch (ExecutionException ee) {
                    savedEe = ee;
                } catch (TimeoutException te) {
                    savedTe = te;
                }
            }
        } finally {
            for (Future<T> future : futures) {
                future.cancel(false);
            }
        }
        // When nothing succeeded, a timeout takes precedence over an execution failure.
        if (savedTe != null) {
            throw savedTe;
        }
        throw savedEe;
    }

    @Override
    public void execute(final Runnable command) {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }
        // The wrapper passes failures to the thread's handler; otherwise the FutureTask around a
        // submitted runnable keeps the throwable in a future the caller never sees.
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable e) {
                    Thread t = Thread.currentThread();
                    Thread.UncaughtExceptionHandler handler = t.getUncaughtExceptionHandler();
                    try {
                        if (handler != null) {
                            handler.uncaughtException(t, e);
                        } else {
                            // If the thread has no handler of its own, its thread group handles
                            // the throwable.
                            t.getThreadGroup().uncaughtException(t, e);
                        }
                    } catch (Exception e2) {
                        // Only Exceptions from the handler are logged; an Error thrown by it
                        // propagates into the FutureTask.
                        LOGGER.error("error in uncaught exception handler", e2);
                    }
                }
            }
        }, null);
    }

    //----------------------------------------------------------------------------------------------
    // Helper Classes

    private class PermitTask<T> {

        /**
         * The future handed to callers; completing it in any way, cancellation included, runs
         * done().
         */
        private final FutureTask<T> futureTask;
        /**
         * Scheduled at start; releases the permit after permitExpirationMillis if the task has not
         * completed by then.
         */
        private final FutureTask<Object> timedReleaseTask;
        /**
         * Set by the first of the timer, the completion hook or releasePermit's rejection path, so
         * each task releases its permit once.
         */
        private final AtomicBoolean released = new AtomicBoolean();

        public PermitTask(Callable<T> callable) {
            if (callable == null) {
                throw new IllegalArgumentException("callable is null");
            }
            this.futureTask = new ReleasingFutureTask<T>(callable);
            this.timedReleaseTask = new FutureTask<Object>(new ReleaseTask(), null);
        }

        public void start() throws RejectedExecutionException {
            // If the pool rejects the task, the exception leaves before the timer is scheduled.
            TimedPermitExecutorService.this.taskExecutor.submit(this.futureTask);
            try {
                TimedPermitExecutorService.this.scheduledExecutor.schedule(this.timedReleaseTask, TimedPermitExecutorService.this.permitExpirationMillis,
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ree) {
                // The scheduler may already be shut down; the permit is
                // still released when the task itself completes.
            }
        }

        public Future<T> getFuture() {
            return this.futureTask;
        }

        public void cancel() {
            // Does not interrupt a running callable; it triggers done().
            this.futureTask.cancel(false);
        }

        private void release() {
            // The timer and completion can race; compareAndSet lets only the first call release.
            if (this.released.compareAndSet(false, true)) {
                TimedPermitExecutorService.this.releasePermit();
            }
        }

        private class ReleaseTask implements Runnable {
            @Override
            public void run() {
                PermitTask.this.release();
            }
        }

        private class ReleasingFutureTask<T> extends FutureTask<T> {
            public ReleasingFutureTask(Callable<T> callable) {
                super(callable);
            }

            @Override
            protected void done() {
                // The timer is no longer needed; if it already fired, released is set and the
                // release below does nothing.
                PermitTask.this.timedReleaseTask.cancel(false);
                synchronized (TimedPermitExecutorService.this.lock) {
                    // A task cancelled while still queued never held a permit, so removing it from
                    // the queue is all that is needed.
                    if (TimedPermitExecutorService.this.taskQueue.remove(PermitTask.this)) {
                        return;
                    }
                }
                PermitTask.this.release();
            }
        }
    }
}
