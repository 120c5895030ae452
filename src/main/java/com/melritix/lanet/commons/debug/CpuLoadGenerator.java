/*
 * Burns CPU on a configurable number of worker threads, each alternating a busy compute phase of
 * workInterval milliseconds with a sleep phase of restInterval milliseconds. Thread count and
 * priority are guarded by one lock and are applied to live threads only while the service is
 * running. The two intervals are volatile and are read fresh by every worker on each cycle.
 * doStart spawns the workers, setThreadCount grows or trims the list while running, and doStop or
 * doShutDown cancel, join and clear them.
 */
package com.melritix.lanet.commons.debug;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.service.AbstractService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.jcip.annotations.GuardedBy;

/**
 * A service that generates a simulated CPU load.
 */
public class CpuLoadGenerator extends AbstractService {
    /**
     * The maximum duration of a busy work thread
     * burst of work, in milliseconds.
     */
    private static final long MAX_WORK_INTERVAL = 100L;
    /**
     * Upper bound on a single sleep, so a cancelled worker notices within about this long even
     * when the rest interval is huge.
     */
    private static final long MAX_SLEEP_INTERVAL = 100L;

    private final Object lock = new Object();
    @GuardedBy("lock")
    private boolean running;
    @GuardedBy("lock")
    private int threadCount;
    @GuardedBy("lock")
    private int threadPriority;
    private volatile long workInterval;
    private volatile long restInterval;
    @GuardedBy("lock")
    private final List<WorkerThread> threads = new ArrayList<>();

    /**
     * Only validates and stores the settings; no threads exist until the service starts.
     */
    public CpuLoadGenerator(int threadCount, int threadPriority,
                            long workInterval, long restInterval) {
        if (threadCount < 0) {
            throw new IllegalArgumentException("threadCount is negative");
        }
        if (threadPriority < Thread.MIN_PRIORITY || threadPriority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("threadPriority is not a valid thread priority value");
        }
        if (workInterval < 0) {
            throw new IllegalArgumentException("workInterval is negative");
        }
        if (restInterval < 0) {
            throw new IllegalArgumentException("restInterval is negative");
        }
        this.threadCount = threadCount;
        this.threadPriority = threadPriority;
        this.workInterval = workInterval;
        this.restInterval = restInterval;
    }

    public int getThreadCount() {
        synchronized (lock) {
            return threadCount;
        }
    }

    public void setThreadCount(int threadCount) {
        if (threadCount < 0) {
            throw new IllegalArgumentException("threadCount is negative");
        }
        synchronized (lock) {
            if (this.threadCount != threadCount) {
                this.threadCount = threadCount;
                if (running) {
                    // Difference between the wanted and the live workers: a count of 5 with 3 live
                    // starts 2 new threads, and a count of 1 with 3 live cancels the first 2.
                    int diff = threadCount - threads.size();
                    if (diff > 0) {
                        for (int i = 0; i < diff; i++) {
                            WorkerThread thread = new WorkerThread();
                            thread.setPriority(threadPriority);
                            thread.start();
                            threads.add(thread);
                        }
                    } else if (diff < 0) {
                        for (int i = diff; i < 0; i++) {
                            WorkerThread thread = threads.remove(0);
                            // cancel only sets a flag and does not join, so a removed thread may
                            // still finish its current burst or sleep after this returns.
                            thread.cancel();
                        }
                    }
                }
            }
        }
    }

    public int getThreadPriority() {
        synchronized (lock) {
            return threadPriority;
        }
    }

    public void setThreadPriority(int threadPriority) {
        if (threadPriority < Thread.MIN_PRIORITY || threadPriority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("threadPriority is not a valid thread priority value");
        }
        synchronized (lock) {
            if (this.threadPriority != threadPriority) {
                this.threadPriority = threadPriority;
                // When stopped, only the stored value changes, and doStart applies it to the
                // workers it creates.
                if (running) {
                    for (WorkerThread thread : threads) {
                        thread.setPriority(threadPriority);
                    }
                }
            }
        }
    }

    public long getWorkInterval() {
        return workInterval;
    }

    public void setWorkInterval(long workInterval) {
        if (workInterval < 0) {
            throw new IllegalArgumentException("workInterval is negative");
        }
        // No lock is needed: workers read the volatile field on every loop, so the change takes
        // effect at their next burst or sleep check.
        this.workInterval = workInterval;
    }

    public long getRestInterval() {
        return restInterval;
    }

    public void setRestInterval(long restInterval) {
        if (restInterval < 0) {
            throw new IllegalArgumentException("restInterval is negative");
        }
        this.restInterval = restInterval;
    }

    @Override
    protected void doStart() {
        synchronized (lock) {
            for (int i = 0; i < threadCount; i++) {
                WorkerThread thread = new WorkerThread();
                thread.setPriority(threadPriority);
                thread.start();
                threads.add(thread);
            }
            running = true;
        }
    }

    @Override
    protected void doStop() {
        synchronized (lock) {
            // All workers are cancelled before any join, so they wind down in parallel rather than
            // one after another.
            for (WorkerThread thread : threads) {
                thread.cancel();
            }
            for (WorkerThread thread : threads) {
                ThreadUtils.joinUninterruptibly(thread);
            }
            threads.clear();
            running = false;
        }
    }

    @Override
    protected void doShutDown() {
        synchronized (lock) {
            // Tears down exactly as doStop does.
            for (WorkerThread thread : threads) {
                thread.cancel();
            }
            for (WorkerThread thread : threads) {
                ThreadUtils.joinUninterruptibly(thread);
            }
            threads.clear();
            running = false;
        }
    }

    /**
     * Spins for interval milliseconds of wall-clock time, multiplying random doubles in batches of
     * 200 between clock checks; the product is discarded, as the loop exists only to consume CPU.
     */
    private static void doWork(Random rand, long interval) {
        if (interval < 0) {
            throw new IllegalArgumentException("interval is negative");
        }
        long end = System.currentTimeMillis() + interval;
        while (System.currentTimeMillis() < end) {
            double value = rand.nextDouble();
            for (int i = 0; i < 200; i++) {
                value *= rand.nextDouble();
            }
        }
    }

    /**
     * A thread that generates a simulated CPU load.
     */
    private class WorkerThread extends Thread {
        /**
         * Set by cancel from another thread; volatile so that both loops see it without locking.
         */
        private volatile boolean cancelled;
        private Random rand = new Random();

        public WorkerThread() {
            super("CpuLoadGenerator.WorkerThread");
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            while (!cancelled) {
                long startTime = System.currentTimeMillis();
                long elapsedTime = 0;
                // Busy phase works in slices of at most MAX_WORK_INTERVAL, so cancellation and
                // interval changes are seen between slices; for example, a workInterval of 250
                // gives slices of about 100, 100 and 50 ms, measured against elapsed time.
                while (!cancelled && elapsedTime < workInterval) {
                    // workInterval is read again here, so if it was lowered since the loop check
                    // the difference could be negative; clamping to 0 keeps doWork from throwing.
                    long workTime = Math.max(0L, Math.min(workInterval - elapsedTime, MAX_WORK_INTERVAL));
                    doWork(rand, workTime);
                    elapsedTime = System.currentTimeMillis() - startTime;
                }
                startTime = System.currentTimeMillis();
                elapsedTime = 0;
                // Rest phase sleeps in slices of at most MAX_SLEEP_INTERVAL; with a restInterval
                // of 0 it is skipped, and the thread works back to back.
                while (!cancelled && elapsedTime < restInterval) {
                    long sleepTime = Math.min(restInterval - elapsedTime, MAX_SLEEP_INTERVAL);
                    ThreadUtils.sleepUninterruptibly(sleepTime);
                    elapsedTime = System.currentTimeMillis() - startTime;
                }
            }
        }
    }
}
