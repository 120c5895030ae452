/*
 * Describes a stored extent by its segment-id bounds, time bounds and closed flag, pairs acquire
 * and release of a read permit, and lists the units matching a band, ranges and filter.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

interface Extent<N, B, V, M>
{
    long getStartSegmentId();
    long getEndSegmentId();
    long getStartTimeMillis();
    long getEndTimeMillis();
    boolean isClosed();

    boolean acquireReadPermit();
    void releaseReadPermit();

    Iterable<Unit<N,B,V,M>> getUnits(BandIdentity<B> bandIdentity, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer);
}
