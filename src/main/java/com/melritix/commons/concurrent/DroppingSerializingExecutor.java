package com.melritix.commons.concurrent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps an {@link Executor} to ensure that tasks submitted are executed serially.
 * This implementation drops any task failing after a certain threshold of retries.
 */
@ThreadSafe
public final class DroppingSerializingExecutor implements SerialExecutor
{
    private static final Logger LOGGER = LogManager.getLogger();
    private final String name;
    private final Executor executor;
    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * A single permit means at most one ProcessorTask runs at a time, which keeps tasks serial.
     */
    private final Semaphore processorPermit = new Semaphore(1);
    private final int retryCount;
    /** The thread currently processing tasks, or null. */
    private volatile Thread processorThread;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    public DroppingSerializingExecutor(String name, int retryCount)
    {
        this(name, retryCount, ThreadManagement.getSharedExecutorService());
    }

    public DroppingSerializingExecutor(String name, int retryCount, Executor executor)
    {
        if (name == null) throw new IllegalArgumentException("name is null");
        if (retryCount < 0) throw new IllegalArgumentException("retryCount is negative");
        if (executor == null) throw new IllegalArgumentException("executor is null");
        this.name = name;
        this.retryCount = retryCount;
        this.executor = executor;
    }

    public boolean isInExecutorThread()
    {
        // True only on the pool thread while a ProcessorTask is running queued tasks.
        return (Thread.currentThread() == processorThread);
    }

    /**
     * {@inheritDoc}
     * @throws RejectedExecutionException when this executor has been shutdown or the task can't be scheduled.
     */
    public void execute(Runnable command) throws RejectedExecutionException
    {
        if (command == null) throw new IllegalArgumentException("command is null");

        // Acquiring first lets shutdown wait for this task. After shutdown the command is rejected
        // and never queued.
        if (shutdown.acquire() == false)
        {
            throw new RejectedExecutionException("executor has been shut down");
        }
        taskQueue.add(command);
        try
        {
            startProcessor();
        }
        catch (RejectedExecutionException e)
        {
            // If a processor already took the command it will still run, so only report it when removed.
            if (taskQueue.remove(command)) throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void sync() throws IllegalStateException
    {
        // Waiting here would deadlock, because the marker can only run after the current task
        // returns.
        if (isInExecutorThread())
        {
            throw new IllegalStateException("can't sync within executor thread");
        }
        if (shutdown.acquire())
        {
            // Not shutdown
            CountDownLatch latch = new CountDownLatch(1);
            // The marker runs after every task queued before it, so once the latch opens those
            // tasks have either run or been dropped.
            LatchCountDownTask marker = new LatchCountDownTask(latch);
            taskQueue.add(marker);
            try
            {
                startProcessor();
            }
            catch (RejectedExecutionException e)
            {
                // A marker already taken by a processor will still open the latch.
                if (taskQueue.remove(marker)) throw e;
            }
            ThreadUtils.awaitUninterruptibly(latch);
        }
        else
        {
            // After shutdown, sync waits for shutdown to finish instead of queuing a marker.
            shutdown.waitForShutdown();
        }
    }

    /**
     * Each successful shutdown.acquire() is matched by exactly one release. It happens here when a
     * processor is already running or scheduling fails, and otherwise when the ProcessorTask ends.
     */
    private void startProcessor()
    {
        if (processorPermit.tryAcquire())
        {
            try
            {
                executor.execute(new ProcessorTask());
            }
            catch (Throwable t)
            {
                // The caller removes its queued task and reports the failure.
                LOGGER.error("failed to schedule executable tasks", t);
                processorPermit.release();
                shutdown.release();
                throw new RejectedExecutionException("failed to schedule executable tasks", t);
            }
        }
        else
        {
            shutdown.release();
        }
    }

    public void shutdown()
    {
        this.shutdown.shutdown();
    }

    public void waitForShutdown() throws IllegalStateException
    {
        if (isInExecutorThread())
        {
            throw new IllegalStateException("can't wait for shutdown within executor thread");
        }
        shutdown.waitForShutdown();
    }

    /**
     * {@inheritDoc}
     */
    public void shutdownAndWait() throws IllegalStateException
    {
        if (isInExecutorThread())
        {
            throw new IllegalStateException("can't wait for shutdown within executor thread");
        }
        shutdown();
        waitForShutdown();
    }

    private final class ProcessorTask implements Runnable
    {
        public void run()
        {
            try
            {
                final Thread t = Thread.currentThread();
                String oldName = t.getName();
                Runnable nextTask;
                // The name and processorThread are set again on each pass, because the previous
                // pass reset them.
                do
                {
                    t.setName(name);
                    processorThread = t;

                    while ((nextTask = taskQueue.poll()) != null)
                    {
                        int attemptedCount = 0;
                        boolean completed = false;

                        // Retry in case of failure.
                        while (!completed && attemptedCount < retryCount+1 /* +1 for first attempt */) {
                            try
                            {
                                nextTask.run();
                                completed = true;
                            }
                            catch (Throwable task)
                            {
                                LOGGER.error("task execution failed", task);
                            }
                            finally
                            {
                                attemptedCount ++;
                            }
                        }

                        if (!completed)
                            LOGGER.warn(name + ": Unable to execute task after " + retryCount + " retries.");

                        if (!completed) {
                            // Drop queued tasks up to the next sync marker, so that waiting sync calls are still released.
                            Runnable peekTask;
                            int removedTasks = 0;
                            // The marker itself is left queued and still runs. Tasks after it are
                            // kept.
                            while ((peekTask = taskQueue.peek()) != null && ! ( peekTask instanceof LatchCountDownTask)) {
                                peekTask = taskQueue.poll();
                                removedTasks ++;
                            }

                            if (removedTasks > 0)
                                LOGGER.warn(name + ": Removed " + removedTasks + " tasks from the queue.");
                        }

                    }
                    // Reset before the permit is released, so the pooled thread goes back with its
                    // old name and is no longer seen as the executor thread.
                    processorThread = null;
                    t.setName(oldName);
                    processorPermit.release();
                    // Tasks added after the queue was drained but before the permit was released need another pass.
                } while (taskQueue.peek() != null && processorPermit.tryAcquire());
            }
            finally
            {
                // Runs once per ProcessorTask, however many passes it makes. This matches the
                // single acquire of the call that scheduled it.
                shutdown.release();
            }
        }
    }

    /**
     * A marker runnable used by sync calls; it is never dropped after a failed task.
     */
    private static class LatchCountDownTask implements Runnable
    {
        private final CountDownLatch latch;

        LatchCountDownTask(CountDownLatch latch)
        {
            if (latch == null) throw new IllegalArgumentException("latch is null");
            this.latch = latch;
        }

        public void run()
        {
            latch.countDown();
        }
    }
}
