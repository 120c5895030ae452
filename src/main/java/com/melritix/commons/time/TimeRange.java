package com.melritix.commons.time;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A half-open span of time in epoch milliseconds: from the start (inclusive) up to the end
 * (exclusive). A range with equal start and end is empty.
 */
@Immutable
public final class TimeRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long startMillis;
    private final long endMillis;

    /**
     * @throws IllegalArgumentException if the start is after the end
     */
    public TimeRange(long startMillis, long endMillis) {
        if (startMillis > endMillis) {
            throw new IllegalArgumentException(String.format("startMillis > endMillis (%s > %s)", startMillis, endMillis));
        }
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /**
     * Whether this range and the range from {@code startMillis} (inclusive) to {@code endMillis}
     * (exclusive) share at least one millisecond. For example [0, 500) overlaps [499, 600) but not
     * [500, 600).
     */
    public boolean overlaps(long startMillis, long endMillis) {
        return this.startMillis < endMillis && startMillis < this.endMillis;
    }

    /**
     * The part of this range that lies within the given one.
     *
     * @throws IllegalArgumentException if the ranges are disjoint and not even adjacent
     */
    public TimeRange intersect(long startMillis, long endMillis) {
        return new TimeRange(Math.max(this.startMillis, startMillis), Math.min(this.endMillis, endMillis));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeRange)) {
            return false;
        }
        TimeRange other = (TimeRange) o;
        return startMillis == other.startMillis && endMillis == other.endMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(startMillis) * 31 + Long.hashCode(endMillis);
    }

    @Override
    public String toString() {
        return "TimeRange[" + startMillis + "," + endMillis + ")";
    }
}
