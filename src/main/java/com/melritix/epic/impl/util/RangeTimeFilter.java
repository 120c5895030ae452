/*
 * Time filter that accepts an interval only if it overlaps the filter's half-open range, where
 * start is inside and end is outside.
 */
package com.melritix.epic.impl.util;

import com.melritix.epic.TimeFilter;

public final class RangeTimeFilter implements TimeFilter {
    private final boolean empty;
    private final long startMillis;
    private final long endMillis;

    public RangeTimeFilter(long startMillis, long endMillis) {
        if (endMillis < startMillis) {
            throw new IllegalArgumentException(String.format("endMillis < startMillis (%,d < %,d)", endMillis, startMillis));
        }

        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.empty = startMillis == endMillis;
    }

    @Override
    public boolean accept(long startMillis, long endMillis) {
        // Intervals are half-open, so with a filter of 10 to 20, the interval 20 to 30 is rejected
        // (20 > 20 is false) and 19 to 30 is accepted; an empty filter or an interval whose start
        // is not before its end accepts nothing.
        return !empty && startMillis < endMillis && this.startMillis < endMillis && this.endMillis > startMillis;
    }
}
