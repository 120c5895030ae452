/*
 * Periodically logs SystemUtils.getStatsString at info level on the executor returned by
 * ThreadManagement.getSharedScheduledExecutorService. The current schedule is kept in static
 * fields so that a later start call can replace it.
 */
package com.melritix.commons.util;

import com.melritix.commons.concurrent.ThreadManagement;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemStatsLogger {

    private static final Logger LOGGER = LogManager.getLogger();

    private static volatile ScheduledExecutorService LOGGING_EXECUTOR = null;
    private static volatile Runnable LOGGING_TASK = null;
    private static volatile ScheduledFuture<?> LOGGING_FUTURE = null;

    public static void startLogging(int intervalSeconds) {
        // On a repeated call, the earlier schedule is cancelled without interrupting a run already
        // in progress, before the new one is scheduled.
        if ((LOGGING_TASK != null) && (LOGGING_EXECUTOR != null)) {
            if (LOGGING_FUTURE != null) {
                LOGGING_FUTURE.cancel(false);
            }
            LOGGING_EXECUTOR = null;
        }
        LOGGING_EXECUTOR = ThreadManagement.getSharedScheduledExecutorService();
        LOGGING_TASK = () -> LOGGER.info(SystemUtils.getStatsString());
        // intervalSeconds is both the first delay and the period: with 60, the first line appears
        // after one minute and then every minute.
        LOGGING_FUTURE = LOGGING_EXECUTOR.scheduleAtFixedRate(LOGGING_TASK, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

}
