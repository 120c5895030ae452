/*
 * Binds one Extent to a fixed band identity, segment-id range and time range, so later getUnits
 * calls need only a direction, time filter and tracer. Read permit calls pass straight through to
 * the wrapped extent. Every bound is captured once in the constructor and never changes
 * afterwards.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

final class ExtentView<N, B, V, M>
{
    private final Extent<N, B, V, M> extent;
    private final BandIdentity<B> bandIdentity;
    private final long startSegmentId;
    private final long endSegmentId;
    private final long startTimeMillis;
    private final long endTimeMillis;

    /**
     * Rejects only a null extent or a start time after the end time; an equal start and end
     * passes, and the band identity and segment ids are stored without checks.
     */
    public ExtentView(Extent<N, B, V, M> extent, BandIdentity<B> bandIdentity, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis)
    {
        if (extent == null) {
            throw new IllegalArgumentException("extent is null");
        }
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException("start time is greater than end time");
        }
        this.extent = extent;
        this.bandIdentity = bandIdentity;
        this.startSegmentId = startSegmentId;
        this.endSegmentId = endSegmentId;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    public boolean acquireReadPermit()
    {
        return extent.acquireReadPermit();
    }

    public void releaseReadPermit()
    {
        extent.releaseReadPermit();
    }

    public Iterable<Unit<N, B, V, M>> getUnits(boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer)
    {
        return extent.getUnits(bandIdentity, startSegmentId, endSegmentId, startTimeMillis, endTimeMillis, reverse, timeFilter, queryTracer);
    }

    @Override
    public String toString()
    {
        return "ExtentView[startSegmentId=" + startSegmentId + ",endSegmentId=" + endSegmentId + ",startTime=" + startTimeMillis + ",endTime=" + endTimeMillis + ",extent=" + extent + ']';
    }
}
