/*
 * Runs tasks on a fixed-size thread pool whose work queue is a deque that waits on a shared rate
 * limiter every time a worker takes a task. Callers add tasks straight to the deque's front or
 * back, bypassing the pool's own execute path. The limiter caps how often tasks start across all
 * workers, so pool size only sets how many can run at the same time.
 */
package com.melritix.lanet.server.core.dns;

import com.google.common.util.concurrent.RateLimiter;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Uses a thread-pool fed by a rate-limited queue.
 *
 */
@ThreadSafe
public class RateLimitedExecutorImpl implements RateLimitedExecutor {

    /**
     * Shared by both the pool, which takes from it, and the execute methods, which push to either
     * end.
     */
    private final RateLimitedBlockingQueue<Runnable> rateLimitedWorkQueue;

    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * Volatile so that calls on other threads see shutdownNow at once and reject new tasks.
     */
    private volatile boolean shutdown = false;

    public RateLimitedExecutorImpl(final int poolSize, final double ratePerSecond, final int permitsPerTask) {
        this(poolSize, ratePerSecond, permitsPerTask, Executors.defaultThreadFactory());
    }

    public RateLimitedExecutorImpl(final int poolSize, final double ratePerSecond, final int permitsPerTask, ThreadFactory threadFactory) {
        ValidationUtils.checkNull(threadFactory);
        // ratePerSecond must be above zero and permitsPerTask at least 1; the queue constructor
        // repeats this check.
        if (poolSize <= 0 || ratePerSecond <= 0 || permitsPerTask < 1) {
            throw new IllegalArgumentException("poolSize,ratePerSecond and permitsPerTask must be positive.");
        }
        rateLimitedWorkQueue = new RateLimitedBlockingQueue<>(ratePerSecond, permitsPerTask);
        // Core and maximum sizes match, so the pool neither grows nor shrinks and the zero
        // keep-alive has no effect.
        threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, rateLimitedWorkQueue, threadFactory);
        // Tasks bypass the pool's execute and go straight into the queue, so without prestarted
        // workers no thread would ever take them.
        threadPoolExecutor.prestartAllCoreThreads();
    }

    /**
     * Inserts the runnable as the first task.
     *
     * @throws IllegalStateException if shutdownNow has been called.
     */
    @Override
    public void executeBefore(final Runnable command) {
        ValidationUtils.checkNull(command);
        if (shutdown) {
            throw new IllegalStateException("RateLimitedExecutor is shutdown.");
        }
        // Becomes the next task any free worker takes, but it still waits its turn at the rate
        // limiter.
        rateLimitedWorkQueue.addFirst(command);
    }

    /**
     * Inserts the runnable as the last task.
     *
     * @throws IllegalStateException if shutdownNow has been called.
     */
    @Override
    public void executeAfter(final Runnable command) {
        ValidationUtils.checkNull(command);
        if (shutdown) {
            throw new IllegalStateException("RateLimitedExecutor is shutdown");
        }
        // Queued behind all current tasks, including any added with executeBefore.
        rateLimitedWorkQueue.addLast(command);
    }

    /**
     * Prevent any further tasks from being scheduled and
     * shuts down the underlying executor service, interrupting running tasks.
     *
     * @return List of runnables remaining.
     */
    @Override
    public List<Runnable> shutdownNow() {
        // The flag is set before the pool shuts down so that no new task is queued after the pool
        // drains the queue into the returned list.
        shutdown = true;
        return threadPoolExecutor.shutdownNow();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return threadPoolExecutor.awaitTermination(timeout, unit);
    }

    /**
     * Counts only waiting tasks; one taken by a worker but still blocked on the limiter is no
     * longer counted.
     */
    public int queueSize() {
        return rateLimitedWorkQueue.size();
    }

    @ThreadSafe
    private class RateLimitedBlockingQueue<E> extends LinkedBlockingDeque<E> {

        private final RateLimiter rateLimiter;

        /**
         * Each task costs this many permits, so tasks start at about ratePerSecond divided by
         * permitsPerTask; for example, 10 per second with 2 permits allows about 5 tasks per
         * second.
         */
        private final int permitsPerTask;

        public RateLimitedBlockingQueue(final double ratePerSecond, final int permitsPerTask) {
            if (ratePerSecond <= 0 || permitsPerTask <= 0) {
                throw new IllegalArgumentException(
                        "Invalid arguments to constructor: ratePerSecond: " + ratePerSecond + " permitsPerTask: " + permitsPerTask);
            }
            // One limiter per queue, so every worker draws from the same budget.
            this.rateLimiter = RateLimiter.create(ratePerSecond);
            this.permitsPerTask = permitsPerTask;
        }

        @Override
        public E poll() {
            // An empty poll returns without taking permits, so idle workers use up no budget.
            final E element = super.poll();
            if (element == null) {
                return null;
            }
            // Rate limit each dequeued task
            rateLimiter.acquire(permitsPerTask);
            return element;
        }

        @Override
        public E poll(long timeout, TimeUnit unit) throws InterruptedException {
            final E element = super.poll(timeout, unit);
            if (element == null) {
                return null;
            }
            // Rate limit each dequeued task
            rateLimiter.acquire(permitsPerTask);
            return element;
        }

        @Override
        public E take() throws InterruptedException {
            // The worker blocks until a task arrives, then blocks again here until enough permits
            // are free, holding the task while it waits.
            final E element = super.take();
            // Rate limit each dequeued task
            rateLimiter.acquire(permitsPerTask);
            return element;
        }
    }

}
