package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.concurrent.ThreadManagement;

import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of AbstractRunnableFutureExecutor that will cancel the task currently running if it did not complete
 * within a specified window.
 * <p>
 * The Executor executes tasks sequentially, with a single RunnableFuture at a time.
 * <p>
 * This Executor maintains a deque (double-ended queue) to track the current executing and waiting tasks. If a new task
 * is added while a task is already waiting, the new task replaces the waiting task, and the currently executing task
 * is canceled after a specified # of milliseconds via a Future.cancel(true) call, which passes true to allow the
 * executing thread to be interrupted.
 * <p>
 * ** Note that the Future may not cancel immediately since there may be cancellation logic that must be resolved.
 */
public class CancelingRunnableFutureExecutor extends AbstractRunnableFutureExecutor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Cancellations run on the project's shared scheduler thread. They do not run on the task thread, which
     * may be busy with the very task they cancel.
     */
    private static final ScheduledExecutorService cancelExecutor = ThreadManagement.getSharedScheduledExecutorService();

    /** The # of milliseconds after which the currently running task is canceled */
    private final long cancelDelayInMillis;

    /**
     * Holds the one pending scheduled cancellation, if any.
     */
    private volatile ScheduledFuture<?> cancelTask;

    /** The total number of canceled tasks */
    private volatile long taskCancellations = 0L;

    /**
     * Private so that callers choose tracking through newInstance or newTestInstance.
     */
    private CancelingRunnableFutureExecutor(final String taskName, final long cancelDelayInMillis,
            final boolean trackStatistics) {
        super(taskName, trackStatistics);

        this.cancelDelayInMillis = cancelDelayInMillis;
    }

    /**
     * @param taskName
     *            The name of the task to be executed
     * @param cancelDelayInMillis
     *            The number of milliseconds after which an executing task will be canceled once a waiting task is
     *            replaced by a new task
     * @return A new non-statistic tracking instance
     */
    public static CancelingRunnableFutureExecutor newInstance(final String taskName, final long cancelDelayInMillis) {
        return new CancelingRunnableFutureExecutor(taskName, cancelDelayInMillis, false);
    }

    /**
     * @param taskName
     *            The name of the task to be executed
     * @param cancelDelayInMillis
     *            The number of milliseconds after which an executing task will be canceled once a waiting task is
     *            replaced by a new task
     * @return A new instance that tracks statistics, such as the total number of task executions and task replacements
     *         and task cancellations
     */
    public static CancelingRunnableFutureExecutor newTestInstance(final String taskName, final long cancelDelayInMillis) {
        return new CancelingRunnableFutureExecutor(taskName, cancelDelayInMillis, true);
    }

    /**
     * Adds a new task to the deque.
     * <p>
     * If there is a task waiting to be executed, the new task replaces it and, unless a cancellation is already
     * pending, the currently executing task is scheduled to be canceled after cancelDelayInMillis.
     * <p>
     * If there is no current executing task, the new task will be executed immediately.
     */
    @Override
    public synchronized void addTask(RunnableFuture<?> task) {
        if (task == null)
            throw new IllegalArgumentException("task is null");

        // Sees if there's a task that is completed
        popTask();

        if (taskDeque.size() == 2) {
            LOGGER.debug("Replacing FutureTask");
            taskDeque.pollLast();
            if (!taskDeque.offerLast(task)) {
                final String errorMsg = "taskDeque cannot be added to";
                LOGGER.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            } else {
                incrementTaskReplacements();

                // Only one cancellation is scheduled at a time, and later replacements do not push
                // it back. With a delay of 500 ms and replacements at 0 and 300 ms, the cancel
                // fires at 500 ms.
                if (cancelTask == null || cancelTask.isDone()) {
                    Runnable cancelRunnable = new Runnable() {

                        @Override
                        public void run() {
                            LOGGER.debug("Cancelling running task");
                            // The head is read when the timer fires, not when it was scheduled.
                            // Whichever task is running at that moment is the one cancelled.
                            final RunnableFuture<?> firstTask = taskDeque.peekFirst();
                            if (firstTask != null && !firstTask.isDone()) {
                                incrementTaskCancellations();
                                // NOTE: Cancel does not guarantee that a task will immediately cancel
                                firstTask.cancel(true);
                                LOGGER.debug("Cancelled running task");

                                // Once cancelled, the head reports done, so popTask removes it and
                                // submits the waiting task. Because the task executor has a single
                                // thread, the waiting task only starts after the interrupted
                                // task's thread returns.
                                popTask();
                            }
                        }

                    };

                    cancelTask = cancelExecutor.schedule(cancelRunnable, cancelDelayInMillis, TimeUnit.MILLISECONDS);
                }
            }
        } else {
            taskDeque.offerLast(task);

            if (taskDeque.size() == 1) {
                runTask();
            }
        }
    }

    public long getTaskCancellations() {
        return taskCancellations;
    }

    /**
     * Counts only when statistics tracking is enabled.
     */
    private void incrementTaskCancellations() {
        if (shouldTrackStatistics()) {
            taskCancellations++;
        }
    }

}
