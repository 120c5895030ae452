/*
 * An immutable span of epoch milliseconds used as an ordered, serializable key; ordering, equality
 * and hash all use both bounds, so they agree with each other.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A cached time period, from startTime to endTime in epoch milliseconds. Periods sort by start,
 * then end, so the cache's first key is the oldest period.
 */
@Immutable
public final class CachePeriod implements Comparable<CachePeriod>, Serializable {
    private static final long serialVersionUID = 1L;

    private final long startTime;
    private final long endTime;

    public CachePeriod(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public int compareTo(CachePeriod o) {
        // Ties on start fall to end, so [100, 200] sorts before [100, 300]; Long.compare also
        // avoids the overflow that subtracting two longs could cause.
        int result = Long.compare(startTime, o.startTime);
        return result != 0 ? result : Long.compare(endTime, o.endTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CachePeriod)) return false;
        CachePeriod that = (CachePeriod) o;
        return startTime == that.startTime && endTime == that.endTime;
    }

    @Override
    public int hashCode() {
        // Combines both bounds, so periods that are equal under equals always share a hash.
        return 31 * Long.hashCode(startTime) + Long.hashCode(endTime);
    }

    @Override
    public String toString() {
        return "CachePeriod[" + startTime + ", " + endTime + "]";
    }
}
