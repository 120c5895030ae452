package com.melritix.commons.monitor;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A thread-safe, non-blocking, lightweight timer that assumes there is only 1-task at any given time (i.e., serial
 * processing). In other words, this timer is used to measure the average time a task takes when processing tasks
 * sequentially.
 */
@ThreadSafe
public class SingleTaskTimer {

    /**
     * Each operation swaps in a new immutable state atomically, so no locking is needed.
     */
    private final AtomicReference<TimerState> timerState = new AtomicReference<>(new TimerState());

    public void start() throws IllegalStateException {
        // The update function may run again under contention. An IllegalStateException it throws
        // reaches the caller and leaves the state unchanged.
        timerState.getAndUpdate(state -> state.start());
    }

    public void stop() throws IllegalStateException {
        timerState.getAndUpdate(state -> state.stop());
    }

    /**
     * Retrieve the current state of the timer and reset the values of the statistics tracked by this timer.
     */
    public TimerState getTimerStateAndReset() {
        // Returns the state as it was before the reset. A running task keeps its start time, so
        // its full duration counts in the next period.
        return timerState.getAndUpdate((state -> state.reset()));
    }

    /**
     * Track statistics for this timer. The total time is tracked in reference to the number of task. Note that this
     * timer is more appropriate for use in tasks that are run sequentially. This will not yield an accurate
     * average time when tasks are run concurrently.
     */
    @Immutable
    public static final class TimerState {
        private final int taskCount;
        private final long totalTimeMillis;
        private final long startTimeNanos;

        public TimerState() {
            this(0, 0, 0);
        }

        public TimerState(int taskCount, long totalTimeMillis, long startTimeNanos) {
            this.taskCount = taskCount;
            this.totalTimeMillis = totalTimeMillis;
            this.startTimeNanos = startTimeNanos;
        }

        public TimerState start() {
            // A start time of 0 marks the stopped state.
            if (startTimeNanos != 0L) {
                throw new IllegalStateException("Cannot call start() while a timer is already in a started state.");
            }
            return new TimerState(taskCount, totalTimeMillis, System.nanoTime());
        }

        public TimerState stop() {
            if (startTimeNanos == 0L) {
                throw new IllegalStateException("Cannot call stop() while a timer is already in a stopped state.");
            }
            return new TimerState(
                taskCount + 1,
                totalTimeMillis + Duration.ofNanos(System.nanoTime() - startTimeNanos).toMillis(),
                0);
        }

        public TimerState reset() {
            return new TimerState(0, 0, startTimeNanos);
        }

        public int getTaskCount() {
            return taskCount;
        }

        public long getTotalTimeMillis() {
            return totalTimeMillis;
        }

        public long getStartTimeNanos() {
            return startTimeNanos;
        }

        public long getAverageTaskTimeMillis() {
            // With no tasks and no time since reset, 0 / 0.0 is NaN and Math.round returns 0.
            return Math.round(totalTimeMillis / (double) taskCount);
        }
    }
}
