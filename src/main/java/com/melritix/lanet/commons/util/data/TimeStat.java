/*
 * Holds one immutable sample made of two long counters stamped with epoch milliseconds, plus fixed
 * display labels for those counters.
 */
package com.melritix.lanet.commons.util.data;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents a time series statistic with a millisecond time stamp. All state is immutable.
 */
@Immutable
public class TimeStat {

    /**
     * The labels are class constants, so every instance reports the same names.
     */
    private static final String STAT_COUNTER_DISPLAY_NAME = "Counter";

    private static final String TIME_COUNTER_DISPLAY_NAME = "Time Counter";

    private final long statCounter;

    private final long timeCounter;

    private final long epochMillis;

    public TimeStat(long statCounter, long timeCounter, long epochMillis) {
        this.statCounter = statCounter;
        this.timeCounter = timeCounter;
        this.epochMillis = epochMillis;
    }

    public long getStatCounter() {
        return statCounter;
    }

    public long getTimeCounter() {
        return timeCounter;
    }

    public long getEpochMillis() {
        return epochMillis;
    }

    public String getStatCounterDisplayName() {
        return STAT_COUNTER_DISPLAY_NAME;
    }

    public String getTimeCounterDisplayName() {
        return TIME_COUNTER_DISPLAY_NAME;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TimeStat timeStat = (TimeStat) o;
        // Equality compares only the two counters and leaves out epochMillis, so samples taken at
        // different times with the same counters are equal. hashCode hashes the same two fields,
        // which keeps it consistent with equals.
        return statCounter == timeStat.statCounter && timeCounter == timeStat.timeCounter;
    }

    @Override
    public int hashCode() {
        return Objects.hash(statCounter, timeCounter);
    }
}
