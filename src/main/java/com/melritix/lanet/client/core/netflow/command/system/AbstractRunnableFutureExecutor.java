package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RunnableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs tasks one at a time on a single thread. The head of the deque is the running (or finished)
 * task and the tail is the one waiting task.
 */
public abstract class AbstractRunnableFutureExecutor {
    private static final Logger LOGGER = LogManager.getLogger();

    protected LinkedBlockingDeque<RunnableFuture<?>> taskDeque;

    /** Name of the task */
    private final String taskName;

    /** Execution service for running tasks */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Whether or not to track statistics */
    private final boolean trackStatistics;

    /** The total number of tasks that began their execution */
    private volatile long taskExecutions = 0L;

    /** The total number of task replacements, where a task replaced an existing task */
    private volatile long taskReplacements = 0L;

    protected AbstractRunnableFutureExecutor(final String taskName, final boolean trackStatistics) {
        ValidationUtils.checkEmptyString(taskName);
        this.taskName = taskName;
        this.trackStatistics = trackStatistics;
        // A capacity of 2 holds exactly one running task plus one waiting task.
        this.taskDeque = new LinkedBlockingDeque<>(2);
    }

    /**
     * Adds a new task for later execution. Removes the first task if it is complete. If a task is already waiting,
     * the new task replaces it.
     * <p>
     * If there is no other task in the deque, the new task will be executed immediately.
     */
    public synchronized void addTask(RunnableFuture<?> task) {
        if (task == null)
            throw new IllegalArgumentException("task is null");
        if (executor.isShutdown()) {
            throw new IllegalStateException("Cannot add more tasks since shutdown() was called");
        }

        // Sees if there's a task that is completed
        popTask();

        // The deque is full. The waiting task is dropped without ever being run, and the new task
        // takes its place.
        if (taskDeque.size() == 2) {
            LOGGER.debug("Replacing FutureTask");
            taskDeque.pollLast();
            // pollLast has just freed a slot, so this offer is expected to succeed.
            if (!taskDeque.offerLast(task)) {
                final String errorMsg = "taskDeque cannot be added to";
                LOGGER.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            } else {
                incrementTaskReplacements();
            }
        } else {
            taskDeque.offerLast(task);

            // A task is started only when it is alone in the deque. Otherwise it waits until
            // popTask removes the finished head.
            if (taskDeque.size() == 1) {
                runTask();
            }
        }
    }

    /**
     * Removes the first task if it is complete and runs the next one
     */
    protected synchronized void popTask() {
        // Called from addTask and from the worker thread. The next task starts only once the head
        // reports done.
        final RunnableFuture<?> firstTask = taskDeque.peekFirst();
        if (firstTask != null && firstTask.isDone()) {
            taskDeque.pollFirst();
            runTask();
        }
    }

    /**
     * Executes the first task
     */
    protected void runTask() {
        final RunnableFuture<?> firstTask = taskDeque.peekFirst();
        if (firstTask != null && !firstTask.isDone()) {
            incrementTaskExecutions();

            // taskName is passed as the returned Future's result value, not as a thread name.
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        LOGGER.debug("About to execute run() on FutureTask");
                        firstTask.run();
                        // get() rethrows any failure or cancellation captured by run(). popTask
                        // is called in the finally block, so the waiting task starts on every path.
                        firstTask.get();
                        LOGGER.debug("run() on FutureTask has completed");
                        LOGGER.debug("this thread should terminate now");
                        return;
                    } catch (CancellationException ce) {
                        LOGGER.debug("'{}' was cancelled", taskName, ce);
                        return;
                    } catch (InterruptedException ie) {
                        LOGGER.debug("'{}' was interrupted", taskName, ie);
                        return;
                    } catch (ExecutionException ee) {
                        LOGGER.debug("An execution error occurred while running '{}'", taskName, ee);
                        return;
                    } finally {
                        // This has no effect on a task that has already completed. A task that was
                        // interrupted part way is left done, so popTask can remove it.
                        firstTask.cancel(true);
                        popTask();
                    }
                }

            }, taskName);
        }
    }

    public void shutdown() {
        // Interrupts the running worker. After this, addTask throws.
        executor.shutdownNow();
    }

    public boolean shouldTrackStatistics() {
        return trackStatistics;
    }

    public long getTaskExecutions() {
        return taskExecutions;
    }

    /**
     * Counts only when statistics tracking is enabled.
     */
    protected void incrementTaskExecutions() {
        if (trackStatistics) {
            taskExecutions++;
        }
    }

    public long getTaskReplacements() {
        return taskReplacements;
    }

    protected void incrementTaskReplacements() {
        if (trackStatistics) {
            taskReplacements++;
        }
    }
}
