/*
 * Holds a span of time as two epoch-millisecond values, start and end. A range can be built from
 * raw millis or from zoned date-times, and read back as millis, a pair or a duration. Equality and
 * hashing use both values, so two ranges match only when start and end agree exactly.
 */
package com.melritix.lanet.commons.core.qos.comparison;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZonedDateTime;

import net.jcip.annotations.Immutable;

@Immutable
public class TimeRange implements Serializable {
    private final long startMillis;
    private final long endMillis;

    /**
     * Stores the values as given; nothing checks that start comes before end, so a reversed range
     * is accepted.
     */
    public TimeRange(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    /**
     * The zone is dropped by going through the instant, so 10:00 in UTC+1 and 09:00 in UTC give
     * the same millis and equal ranges.
     */
    public TimeRange(ZonedDateTime startDate, ZonedDateTime endDate) {
        this.startMillis = startDate.toInstant().toEpochMilli();
        this.endMillis = endDate.toInstant().toEpochMilli();
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public Pair<Long, Long> toPair() {
        return new ImmutablePair<>(startMillis, endMillis);
    }

    /**
     * End minus start: a range from 1000 to 4500 gives 3500, and a reversed range yields a
     * negative number.
     */
    public long getDuration() {
        return this.endMillis - this.startMillis;
    }

    @Override
    public String toString() {
        return "TimeRange [startMillis=" + startMillis + ", endMillis=" + endMillis + ", startTime=" + Instant.ofEpochMilli(startMillis) + ", endTime=" + Instant.ofEpochMilli(endMillis) + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each 64-bit value to 32 bits by XORing its high and low halves, which matches the
        // two fields compared in equals.
        result = prime * result + (int) (endMillis ^ (endMillis >>> 32));
        result = prime * result + (int) (startMillis ^ (startMillis >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TimeRange other = (TimeRange) obj;
        if (endMillis != other.endMillis) return false;
        if (startMillis != other.startMillis) return false;
        return true;
    }
}
