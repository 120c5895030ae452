/*
 * Computes how long to wait from a given time until the next clock-aligned polling boundary, for
 * intervals of 10 s, 30 s, 1 min and 5 min. calculateDelay first finds where the time sits within
 * its cycle, using Calendar fields from TimeService after setting the calendar to that time. It
 * then steps through candidate boundaries until one is not earlier than that position, and returns
 * the difference. Only calendar seconds and minutes are read, so sub-second milliseconds are
 * dropped. Any other interval throws IllegalArgumentException.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.Calendar;

public class ScheduleDelayer {
    private static final long TEN_SECONDS_MS    = 10_000L;
    private static final long THIRTY_SECONDS_MS = 30_000L;
    private static final long ONE_MINUTE_MS     = 60_000L;
    private static final long FIVE_MINS_MS      = 300_000L;

    private final TimeService timeService;

    public ScheduleDelayer(TimeService timeService) {
        this.timeService = timeService;
    }

    /**
     * Examples. 10 s at second 37: 37000 % 10000 = 7000, candidates 0 and 10000, delay 3000. 30 s
     * at second 45: candidates 0 and 30000 are too early, 60000 gives delay 15000. 1 min at second
     * 45: delay 15000. Exactly on a boundary the delay is 0, not a full interval.
     */
    public long calculateDelay(long pollingInterval, long time) {

        if (pollingInterval == TEN_SECONDS_MS) {
            final long milliseconds = getOnesPlaceSecondsInMilliseconds(time);

            // Two candidates suffice because the position within a ten-second block is always
            // below 10000.
            return getSecondsIntervalTimerDelay(milliseconds, pollingInterval, 2);
        } else if (pollingInterval == THIRTY_SECONDS_MS) {
            final long milliseconds = getSecondsInMilliseconds(time);

            // Three candidates are needed because second 59 (59000) only reaches a boundary at
            // 60000.
            return getSecondsIntervalTimerDelay(milliseconds, pollingInterval, 3);
        } else if (pollingInterval == ONE_MINUTE_MS) {
            final long milliseconds = getSecondsInMilliseconds(time);

            return getSecondsIntervalTimerDelay(milliseconds, pollingInterval, 2);
        } else if (pollingInterval == FIVE_MINS_MS) {
            return getFiveMinuteIntervalTimerDelay(time);
        }

        throw new IllegalArgumentException("The polling interval, " + pollingInterval + ", is not supported.");
    }

    /**
     * Example: minute 17, second 20 gives position 1040000. The start of the ten-minute block is
     * 600000; 600000 and 900000 are too early, and 1200000 gives delay 160000. Three candidates
     * cover any position up to 9:59 into the block.
     */
    private long getFiveMinuteIntervalTimerDelay(long time) {
        final long milliseconds = getMinutesAndSecondsInMilliseconds(time);
        final long increment = FIVE_MINS_MS;
        long nextInterval = getFiveMinuteStartingInterval(time);

        for (int i=0; i<3; i++) {
            if (isNextPollingInterval(nextInterval, milliseconds)) {
                return nextInterval - milliseconds;
            } else {
                nextInterval += increment;
            }
        }

        throw new IllegalArgumentException("The timer delay could not be calculated for milliseconds: " + milliseconds);
    }

    /**
     * Rounds the minute down to a multiple of ten and returns that as milliseconds from the top of
     * the hour, e.g. minute 17 → 600000.
     */
    private long getFiveMinuteStartingInterval(long time) {
        // Each helper gets its own calendar and sets it to the time, so minutes and seconds are
        // read in whatever time zone that calendar carries.
        final Calendar calendar = timeService.getCurrentCalendar();
        calendar.setTimeInMillis(time);

        int minutes = calendar.get(Calendar.MINUTE);
        final int minutesTensDigit = minutes / 10;

        return convertSecondsToMilliseconds(minutesTensDigit * 10 * 60);
    }

    private long getMinutesAndSecondsInMilliseconds(long time) {
        final Calendar calendar = timeService.getCurrentCalendar();
        calendar.setTimeInMillis(time);

        int minutes = calendar.get(Calendar.MINUTE);
        long milliseconds = getSecondsInMilliseconds(time);
        milliseconds += convertSecondsToMilliseconds(minutes * 60);

        return milliseconds;
    }

    private long getSecondsInMilliseconds(long time) {
        final Calendar calendar = timeService.getCurrentCalendar();
        calendar.setTimeInMillis(time);

        return convertSecondsToMilliseconds(calendar.get(Calendar.SECOND));
    }

    private long getSecondsIntervalTimerDelay(long milliseconds, long increment, int iterations) {
        long nextInterval = 0;

        for (int i=0; i<iterations; i++) {
            if (isNextPollingInterval(nextInterval, milliseconds)) {
                return nextInterval - milliseconds;
            } else {
                nextInterval += increment;
            }
        }

        // Reached only when the position lies past the last candidate tried.
        throw new IllegalArgumentException("The timer delay could not be calculated for milliseconds: " + milliseconds);
    }

    /**
     * An equal value counts as the next boundary, which is why a time exactly on a boundary yields
     * zero delay.
     */
    private boolean isNextPollingInterval(long nextPollingInterval, long timeInMilliseconds) {
        if (nextPollingInterval - timeInMilliseconds < 0) {
            return false;
        }

        return true;
    }

    /**
     * Keeps only the seconds within the current ten-second block, e.g. second 37 → 7000.
     */
    private long getOnesPlaceSecondsInMilliseconds(long time) {
        final long milliseconds = getSecondsInMilliseconds(time);

        return milliseconds % TEN_SECONDS_MS;
    }

    private long convertSecondsToMilliseconds(long seconds) {
        return seconds * 1_000L;
    }
}
