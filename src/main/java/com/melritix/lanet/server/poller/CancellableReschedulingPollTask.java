package com.melritix.lanet.server.poller;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.poller.poller.PollerUtils;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

/**
 * Runs one poll, then schedules a new CancellableScheduledPollTask for the next one. This forms a
 * chain of fresh objects around the same inner task. Cancelling the inner task stops the chain,
 * because every link checks it.
 */
class CancellableReschedulingPollTask implements CancellableDevicePollTask {
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    private final CancellableDevicePollTask cancellableDevicePollTask;
    /**
     * The interval this link was created with, reported by getPollInterval. The next delay uses
     * the supplier instead.
     */
    private final long pollInterval;
    private final Supplier<Long> pollIntervalSupplier;
    private final long minPollIntervalGapMillis;
    private final ScheduledExecutorService scheduler;
    private final SerialExecutor executor;
    private final DevicePollingStatsLogger devicePollingStatsLogger;

    private volatile boolean canceled = false;

    /**
     * @param pollIntervalSupplier The supplier is used to re-determine the poll interval each time that this task is re-scheduled.
     * @param minPollIntervalGapMillis This is the minimum amount of time between consecutive polls.
     * @param scheduler Used to schedule the task.
     * @param executor The executor to run the task.
     *                 Note that the scheduler would submit the task to this executor and then schedule the next instance of the task.
     */
    public CancellableReschedulingPollTask(CancellableDevicePollTask cancellableDevicePollTask, long pollInterval, Supplier<Long> pollIntervalSupplier,
                                           long minPollIntervalGapMillis, ScheduledExecutorService scheduler, SerialExecutor executor, DevicePollingStatsLogger devicePollingStatsLogger) {
        ValidationUtils.checkNull(cancellableDevicePollTask);
        ValidationUtils.checkNull(pollIntervalSupplier);
        ValidationUtils.checkNull(scheduler);
        ValidationUtils.checkNull(executor);
        this.cancellableDevicePollTask = cancellableDevicePollTask;
        this.pollInterval = pollInterval;
        this.pollIntervalSupplier = pollIntervalSupplier;
        this.minPollIntervalGapMillis = minPollIntervalGapMillis;
        this.scheduler = scheduler;
        this.executor = executor;
        this.devicePollingStatsLogger = devicePollingStatsLogger;
    }

    @Override
    public DevicePollTaskId getDevicePollTaskId() {
        return cancellableDevicePollTask.getDevicePollTaskId();
    }

    public long getPollInterval() {
        return pollInterval;
    }

    @Override
    public Void call() throws Exception {
        // The inner task's flag is checked too. It is what stops links built by other wrappers.
        if (this.canceled || this.cancellableDevicePollTask.isCanceled()) {
            return null;  // Don't do anything.  Don't reschedule either.
        }

        String originalThreadName = Thread.currentThread().getName();
        String pollTaskIdString = this.cancellableDevicePollTask.getDevicePollTaskId().getIdString();
        try {
            // Renamed so that log lines from a pooled thread show the task. The outer finally
            // restores the name.
            Thread.currentThread().setName("PollTask - " + pollTaskIdString);

            long startNanos = System.nanoTime();

            try {
                this.cancellableDevicePollTask.call();
            } catch (Throwable t) {  // Never allow an exception to propagate to the calling thread.
                // Catch any exception so that the calling thread isn't interrupted.
                POLLING_LOGGER.error(() -> String.format("An exception occurred with poll task ID %s.", this.cancellableDevicePollTask.getDevicePollTaskId().getIdString()), t);
            } finally {
                // Rescheduling happens even after a failed poll, so one error doesn't end polling.
                // Cancellation during the poll is checked again here.
                if (this.canceled || this.cancellableDevicePollTask.isCanceled()) {
                    // Don't reschedule.
                } else {
                    // Reschedule the next poll task.
                    long pollDurationMillis = Duration.ofNanos(System.nanoTime() - startNanos).toMillis();

                    // Read on every reschedule so a changed interval applies from the next poll. A
                    // null result would throw on unboxing, and no next poll would be scheduled.
                    long configuredPollIntervalMillis = this.pollIntervalSupplier.get();
                    long delayMillis = PollerUtils.getPollingScheduleDelay(configuredPollIntervalMillis, pollDurationMillis, this.minPollIntervalGapMillis);
                    // Passes the interval it just read, so the next link reports the interval it
                    // was scheduled with.
                    CancellableScheduledPollTask scheduledDevicePollTask =
                            new CancellableScheduledPollTask(this.cancellableDevicePollTask, this.executor,
                                    configuredPollIntervalMillis, this.pollIntervalSupplier, this.minPollIntervalGapMillis, this.scheduler, this.devicePollingStatsLogger);

                    // Schedule the next poll task.
                    this.scheduler.schedule(scheduledDevicePollTask, delayMillis, TimeUnit.MILLISECONDS);
                }
            }
        } finally {
            // Restored because the pool reuses the thread for unrelated work.
            Thread.currentThread().setName(originalThreadName);
        }

        return null;
    }

    @Override
    public boolean isCanceled() {
        return this.canceled;
    }

    @Override
    public void cancel() {
        this.canceled = true;
        this.cancellableDevicePollTask.cancel();
    }
}
