package com.melritix.commons.monitor;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Timer is a thread-safe, non-blocking, lightweight task timer that can be used to track the average execution time
 * of multiple, concurrent tasks. Usage pattern:
 *
 * // setup
 * Timer timer = new Timer();
 *
 * // for each task
 * timer.start() / timer.stop();
 *
 * // periodic reporting
 * long totalTaskCount = timer.getTotalTaskCount();
 * long averageTimeNanos = timer.getAverageTimeNanos();
 * timer.reset();
 */
@ThreadSafe
public final class Timer {

    /**
     * A shared starting state. It can be shared because TimerState is immutable.
     */
    private static final TimerState ZERO = new TimerState(0, 0, 0, 0);

    private final AtomicReference<TimerState> ref = new AtomicReference<TimerState>(ZERO);


      // Constructors
     ///////////////

    public Timer() {
    }


	  // Public methods
	 /////////////////

    /**
     * Starts timing one more task.
     */
    public void start() {
        start(System.nanoTime());
    }

    /**
     * Starts timing one more task using the given time (returned by System.nanoTime()).
     *
     * @param nowNanos the time, in nanoseconds.
     */
    public void start(long nowNanos) {
        TimerState state1;
        TimerState state2;
        // Retries until no other thread changed the state between the read and the swap. The new
        // state is always built from the one read.
        do {
            state1 = ref.get();
            state2 = state1.start(nowNanos);
        } while (!ref.compareAndSet(state1, state2));
    }

    /**
     * Stops timing one active task.
     *
     * @throws IllegalStateException if no task is active.
     */
    public void stop() {
        stop(System.nanoTime());
    }

    /**
     * Stops timing one active task using the given time (returned by System.nanoTime()).
     *
     * @param nowNanos the time, in nanoseconds.
     * @throws IllegalStateException if no task is active.
     */
    public void stop(long nowNanos) {
        TimerState state1;
        TimerState state2;
        do {
            state1 = ref.get();
            // Throws before any swap when no task is active, leaving the state unchanged.
            state2 = state1.stop(nowNanos);
        } while (!ref.compareAndSet(state1, state2));
    }

    /**
     * Resets all counters, including those related to active tasks.
     */
    public void reset() {
        // Active tasks are dropped too, so a stop() for a task started before the reset throws
        // IllegalStateException.
        ref.set(ZERO);
    }

    /**
     * Returns the number of active tasks being timed.
     */
    public int getActiveTaskCount() {
        return ref.get().getActiveTaskCount();
    }

    /**
     * Returns the number of tasks timed since last reset, including active ones.
     */
    public int getTotalTaskCount() {
        return ref.get().getTotalTaskCount();
    }

    /**
     * Returns the average time, in nanoseconds, spent on concurrent tasks since last reset.
     */
    public long getAverageTimeNanos() {
        long nowNanos = System.nanoTime();
        TimerState state = ref.get();
        int taskCount = state.getTotalTaskCount();
        // Running tasks count toward both the task count and the time, measured up to nowNanos.
        return (taskCount > 0 ? (state.getTotalTimeNanos(nowNanos) / taskCount) : 0);
    }

    /**
     * Returns the total time, in nanoseconds, spent on concurrent tasks since last reset.
     */
    public long getTotalTimeNanos() {
        return getTotalTimeNanos(System.nanoTime());
    }

    /**
     * Returns the total time, in nanoseconds, spent on concurrent tasks since last reset.
     * Assumes that 'now' is given by System.nanoTime().
     *
     * @param nowNanos the time, in nanoseconds.
     */
    public long getTotalTimeNanos(long nowNanos) {
        return ref.get().getTotalTimeNanos(nowNanos);
    }


      // Inner classes
     ////////////////

    @Immutable
    private static class TimerState {

        /**
         * Invariant: total time = elapsedTimeNanos + activeTaskCount × (now − startNanos). Every
         * active task is credited from startNanos on.
         */
        private final int activeTaskCount;
        private final int totalTaskCount;
        private final long startNanos;
        private final long elapsedTimeNanos;

        public TimerState(int activeTaskCount, int totalTaskCount, long startNanos, long elapsedTimeNanos) {
            this.activeTaskCount = activeTaskCount;
            this.totalTaskCount = totalTaskCount;
            this.startNanos = startNanos;
            this.elapsedTimeNanos = elapsedTimeNanos;
        }

        public TimerState start(long nowNanos) {
            long elapsedTimeNanos = this.elapsedTimeNanos;
            if (this.activeTaskCount > 0) {
                // Folds the running tasks' time so far into elapsed, then moves startNanos to now.
                // If A starts at 0 and B at 10, elapsed becomes 10 and startNanos 10. int × long
                // is computed in long.
                elapsedTimeNanos += this.activeTaskCount * (nowNanos - this.startNanos);
            }
            return new TimerState(this.activeTaskCount + 1, this.totalTaskCount + 1, nowNanos, elapsedTimeNanos);
        }

        public TimerState stop(long nowNanos) {
            if (this.activeTaskCount <= 0) {
                throw new IllegalStateException("not started");
            } else {
                // Only the stopping task is credited since startNanos, and the others keep
                // accruing from startNanos. Continuing the example: A stops at 20, making elapsed
                // 20. At 30 the total is 20 + 1×20 = 40, which is A's 20 plus B's 20.
                long elapsedTimeNanos = this.elapsedTimeNanos + (nowNanos - this.startNanos);
                return new TimerState(this.activeTaskCount - 1, this.totalTaskCount, this.startNanos, elapsedTimeNanos);
            }
        }

        public int getActiveTaskCount() {
            return activeTaskCount;
        }

        public int getTotalTaskCount() {
            return totalTaskCount;
        }

        public long getTotalTimeNanos(long nowNanos) {
            long runningTime = (this.activeTaskCount > 0 ? (this.activeTaskCount * (nowNanos - this.startNanos)) : 0);
            return this.elapsedTimeNanos + runningTime;
        }
    }

}
