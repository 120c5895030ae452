/*
 * Is the scheduled half of a repeating poll cycle. When the scheduler fires it, it builds a
 * CancellableReschedulingPollTask, optionally wrapped for stats logging, and hands it to the
 * SerialExecutor. That task runs the poll and then schedules a fresh CancellableScheduledPollTask,
 * so the two classes alternate until cancelled. All stages share the same inner
 * CancellableDevicePollTask, so cancelling any stage stops the chain.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;

final class CancellableScheduledPollTask implements CancellableDevicePollTask {
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    private final CancellableDevicePollTask cancellableDevicePollTask;
    private final SerialExecutor executor;
    private final long pollInterval;
    private final Supplier<Long> pollIntervalSupplier;
    private final long minPollIntervalGapMillis;
    private final ScheduledExecutorService scheduler;
    private final DevicePollingStatsLogger devicePollingStatsLogger;

    /**
     * Each new stage starts with its own flag set to false, so the shared inner task's flag is
     * what carries cancellation across the chain.
     */
    private volatile boolean canceled = false;

    public CancellableScheduledPollTask(CancellableDevicePollTask cancellableDevicePollTask,
                                        SerialExecutor executor, long pollInterval, Supplier<Long> pollIntervalSupplier,
                                        long minPollIntervalGapMillis, ScheduledExecutorService scheduler, DevicePollingStatsLogger devicePollingStatsLogger) {
        ValidationUtils.checkNull(cancellableDevicePollTask);
        ValidationUtils.checkNull(executor);
        ValidationUtils.checkNull(pollIntervalSupplier);
        ValidationUtils.checkNull(scheduler);
        this.cancellableDevicePollTask = cancellableDevicePollTask;
        this.executor = executor;
        this.pollInterval = pollInterval;
        this.pollIntervalSupplier = pollIntervalSupplier;
        this.minPollIntervalGapMillis = minPollIntervalGapMillis;
        this.scheduler = scheduler;
        this.devicePollingStatsLogger = devicePollingStatsLogger;
    }

    @Override
    public DevicePollTaskId getDevicePollTaskId() {
        return this.cancellableDevicePollTask.getDevicePollTaskId();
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

    @Override
    public Void call() throws Exception {
        // Checks both flags because this instance may have been created before, or independently
        // of, a cancel sent to another stage.
        if (this.canceled || this.cancellableDevicePollTask.isCanceled()) {
            return null;  // Don't do anything.
        }

        // A new rescheduling task is created on each firing, carrying this stage's interval and
        // the supplier it re-reads for the next delay.
        CancellableDevicePollTask reschedulingPollTask = new CancellableReschedulingPollTask(this.cancellableDevicePollTask, this.pollInterval, this.pollIntervalSupplier,
                this.minPollIntervalGapMillis, this.scheduler, this.executor, this.devicePollingStatsLogger);
        // A null stats logger means no stats wrapper. The cast holds because the variable was just
        // assigned a CancellableReschedulingPollTask.
        if (this.devicePollingStatsLogger != null) {
            reschedulingPollTask = new StatsLoggerCancellableReschedulingPollTask((CancellableReschedulingPollTask) reschedulingPollTask, this.devicePollingStatsLogger);
        }

        // A final copy is needed so the lambda below can capture it.
        CancellableDevicePollTask finalReschedulingPollTask = reschedulingPollTask;
        this.executor.execute(() -> {
            // Checked again because the serial executor may run this job later, after a cancel has
            // arrived.
            if (this.canceled || this.cancellableDevicePollTask.isCanceled()) {
                return;  // Don't do anything.
            }

            // The poll's own exceptions are caught inside CancellableReschedulingPollTask, so
            // anything caught here comes from the wrapper or from scheduling the next run. In that
            // case the chain may have stopped.
            try {
                finalReschedulingPollTask.call();
            } catch (Exception e) {
                // Log any exception that occurs while calling this poll task to ensure that an exception is found if it occurs.
                POLLING_LOGGER.error("An exception occurred while executing poll task ID {}. Poll task might not have been rescheduled.",
                        this.cancellableDevicePollTask.getDevicePollTaskId().getIdString(), e);
            }
        });

        // Returns as soon as the job is queued. The poll itself runs asynchronously on the
        // executor.
        return null;
    }
}
