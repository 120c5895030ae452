package com.melritix.commons.monitor;

import com.melritix.commons.text.TimeIntervalFormat;

import java.time.Duration;

/**
 * A simple timer to use for debugging purposes. This timer will track elapsed time between a start and stop trigger.
 * One should create an instance of this class, call {@link #start()} and {@link #stop()} one or more times, call {@link
 * #getTotalTimeMillis()} and {@link #getFormattedTime()} at the end to receive elapsed time (in millis and formatted
 * form respectively) and if desired call {@link #reset()} when finished and once again start this process over again.
 */
public class DebuggingTimer {

    private static final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
    /**
     * Overlapping start() calls are allowed, but every stop() needs an earlier start() or it
     * throws IllegalStateException.
     */
    private final Timer timer = new Timer();

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    public void reset() {
        timer.reset();
    }

    public int getTotalTaskCount() {
        return timer.getTotalTaskCount();
    }

    public long getTotalTimeMillis() {
        // Duration.toMillis truncates, so 1,999,999 ns gives 1 ms. Tasks still running count up to
        // now.
        return Duration.ofNanos(timer.getTotalTimeNanos()).toMillis();
    }

    public String getFormattedTime() {
        return timeIntervalFormat.format(Duration.ofNanos(timer.getTotalTimeNanos()).toMillis());
    }
}
