/*
 * Rejection handler for a ThreadPoolExecutor that runs a rejected task on the submitting thread,
 * as CallerRunsPolicy does, after logging the pool's queue size, thread counts and task counts.
 * Error logs follow a schedule whose step widens as rejections accumulate, and the rejections in
 * between are logged only at trace level. The counters are plain instance fields that are updated
 * on every rejection by whichever thread is submitting.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Overriding rejectedExecution to log when the task is rejected, before
 * running it as {@link ThreadPoolExecutor.CallerRunsPolicy} does.
 */
public class CallerRunsPolicyWithLog extends ThreadPoolExecutor.CallerRunsPolicy {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int REJECTION_INCREASE_THRESHOLD_1 = 10;
    private static final int MAX_LOGS_THRESHOLD_1 = 100;
    private static final int REJECTION_INCREASE_THRESHOLD_2 = 100;
    private static final int MAX_LOGS_THRESHOLD_2 = 1000;
    private static final int REJECTION_INCREASE_THRESHOLD_3 = 1000;
    private static final int MAX_LOGS_THRESHOLD_3 = 10000;

    private final String name;

    /**
     * Gap between error-logged rejection counts. It starts at 10 and grows each time an error is
     * logged.
     */
    private int numRejectionsPerLog = REJECTION_INCREASE_THRESHOLD_1;
    private long rejectedExecutionCount;
    private int logged = 0;

    public CallerRunsPolicyWithLog(String name) {
        this.name = name;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor threadPoolExecutor) {
        // An error log fires only when the count is a multiple of the current step, and each one
        // widens the step by 10, 100 or 1000, depending on the count's band. Traced from zero,
        // logs happen at 0, 20, 30 … 90, then 100, 200 … 900, then 1000, 2000 … 9000. At 10000 no
        // band matches, so the step stays 10000 and those counts log nothing.
        if (rejectedExecutionCount % numRejectionsPerLog == 0L) {
            if (rejectedExecutionCount < MAX_LOGS_THRESHOLD_1) {
                numRejectionsPerLog += REJECTION_INCREASE_THRESHOLD_1;
                logError(rejectedExecutionCount, name, threadPoolExecutor);
            } else if (rejectedExecutionCount < MAX_LOGS_THRESHOLD_2) {
                numRejectionsPerLog += REJECTION_INCREASE_THRESHOLD_2;
                logError(rejectedExecutionCount, name, threadPoolExecutor);

            } else if (rejectedExecutionCount < MAX_LOGS_THRESHOLD_3) {
                numRejectionsPerLog += REJECTION_INCREASE_THRESHOLD_3;
                logError(rejectedExecutionCount, name, threadPoolExecutor);
            }
        } else {
            logTrace(name, threadPoolExecutor);
        }
        // Counting after the check makes the first rejection report as 0. The superclass then runs
        // the task in the caller's thread, or discards it if the executor is shut down.
        ++rejectedExecutionCount;
        super.rejectedExecution(r, threadPoolExecutor);
    }

    private static void logError(long rejectedExecutionCount, String name, ThreadPoolExecutor threadPoolExecutor) {
        LOGGER.error(String.format("[CallerRunsPolicyWithLog-" + name + "] %d, QueueSize: %d, [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
                rejectedExecutionCount, threadPoolExecutor.getQueue().size(), threadPoolExecutor.getPoolSize(),
                threadPoolExecutor.getCorePoolSize(), threadPoolExecutor.getActiveCount(), threadPoolExecutor.getCompletedTaskCount(),
                threadPoolExecutor.getTaskCount(), threadPoolExecutor.isShutdown(), threadPoolExecutor.isTerminated()));
    }

    private static void logTrace(String name, ThreadPoolExecutor threadPoolExecutor) {
        // The supplier defers formatting and the executor queries until trace is enabled, which
        // keeps frequent rejections cheap when trace logging is off.
        LOGGER.trace(() -> String.format("[CallerRunsPolicyWithLog-" + name + "] QueueSize: %d, [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
                threadPoolExecutor.getQueue().size(), threadPoolExecutor.getPoolSize(), threadPoolExecutor.getCorePoolSize(),
                threadPoolExecutor.getActiveCount(), threadPoolExecutor.getCompletedTaskCount(),
                threadPoolExecutor.getTaskCount(), threadPoolExecutor.isShutdown(), threadPoolExecutor.isTerminated()));
    }
}
