/*
 * Wraps a rescheduling poll task so that each run reports timing figures to a stats logger. It
 * records how long the run waited after this wrapper was built and how long the wrapped call took.
 * The task id, cancel state and cancel requests all pass straight through to the wrapped task. A
 * run that finds the task cancelled does nothing and records nothing.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;

/**
 * Wraps a {@link CancellableReschedulingPollTask} to enable us to retrieve some gathered stats during poll execution.
 */
public class StatsLoggerCancellableReschedulingPollTask implements CancellableDevicePollTask {
  /**
   * Delays of up to one second are normal, so only delays longer than this are reported.
   */
  private static final long EXECUTION_DELAY_THRESHOLD_MILLIS = Duration.ofSeconds(1).toMillis();

  private final CancellableReschedulingPollTask pollTask;
  private final DevicePollingStatsLogger devicePollingStatsLogger;

  /**
   * Taken when the wrapper is built, so the reported delay counts from construction and not from
   * when an executor accepted the task.
   */
  private final long submittedTimeNanos;

  public StatsLoggerCancellableReschedulingPollTask(CancellableReschedulingPollTask pollTask,
                                                    DevicePollingStatsLogger devicePollingStatsLogger) {
    ValidationUtils.checkNull(pollTask);
    ValidationUtils.checkNull(devicePollingStatsLogger);

    this.pollTask = pollTask;
    this.devicePollingStatsLogger = devicePollingStatsLogger;

    this.submittedTimeNanos = System.nanoTime();
  }


  @Override
  public DevicePollTaskId getDevicePollTaskId() {
    return pollTask.getDevicePollTaskId();
  }

  @Override
  public Void call() throws Exception {
    if (!pollTask.isCanceled()) {
      long startNanos = System.nanoTime();
      // Example: a wrapper built at 0 ns that runs at 1.5e9 ns gives 1500 ms, which is over the
      // threshold and reported; a delay of exactly 1000 ms is not.
      long executionDelay = Duration.ofNanos(System.nanoTime() - submittedTimeNanos).toMillis();
      if (executionDelay > EXECUTION_DELAY_THRESHOLD_MILLIS) {
        devicePollingStatsLogger.addPollTaskDelayedMillis(getDevicePollTaskId(), executionDelay);
      }
      boolean failed = false;
      try {
        pollTask.call();
      } catch (Exception e) {
        failed = true;
        // Rethrown so the caller still sees the failure; the finally block records timing either
        // way.
        throw e;
      } finally {
        long elapsedMillis = Duration.ofNanos(System.nanoTime() - startNanos).toMillis();
        if (failed) {
          // Example: a call that throws after 250 ms is recorded as -250.
          elapsedMillis = -elapsedMillis; // a negative duration means poll task failed
        }
        devicePollingStatsLogger.setLastPollingDuration(getDevicePollTaskId(), elapsedMillis);
        // Math.abs lets failed runs be compared by size. The interval is used as-is against
        // milliseconds, so both must share a unit.
        if (Math.abs(elapsedMillis) > pollTask.getPollInterval()) {
          devicePollingStatsLogger.addPollTaskDurationExceedsInterval(getDevicePollTaskId(), pollTask.getPollInterval(), elapsedMillis);
        }
      }
    }
    return null;
  }

  @Override
  public boolean isCanceled() {
    return pollTask.isCanceled();
  }

  @Override
  public void cancel() {
    pollTask.cancel();
  }
}
