package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

/**
 * An extent covers a range of segment IDs and a time range, and provides the units of a band within it.
 */
interface Extent<N, B, V, M> {

    long getStartSegmentId();

    long getEndSegmentId();

    long getStartTimeMillis();

    long getEndTimeMillis();

    boolean isClosed();

    boolean acquireReadPermit();

    void releaseReadPermit();

    /**
     * Returns the units of one band within both a segment-ID range and a time range, in forward or
     * reverse order.
     */
    Iterable<Unit<N, B, V, M>> getUnits(BandIdentity<N, B> bandIdentity, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis,
                                        boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer);
}
