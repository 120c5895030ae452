/*
 * Binds an extent to one band, a segment range and a time range, so callers fetch that band's
 * units by giving only direction, filter and tracer. Read permit calls are forwarded straight to
 * the underlying extent.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

/**
 * An extent view is a view of an extent for one band over a segment range and a time range.
 */
final class ExtentView<N, B, V, M> {

    private final Extent<N, B, V, M> extent;
    private final BandIdentity<N, B> bandIdentity;
    private final long startSegmentId;
    private final long endSegmentId;
    private final long startTimeMillis;
    private final long endTimeMillis;

    /**
     * Only the extent and the time order are checked; bandIdentity may be null, the segment ids
     * are stored unchecked, and equal start and end times are accepted.
     */
    public ExtentView(Extent<N, B, V, M> extent, BandIdentity<N, B> bandIdentity, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis) {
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

    public boolean acquireReadPermit() {
        return this.extent.acquireReadPermit();
    }

    public void releaseReadPermit() {
        this.extent.releaseReadPermit();
    }

    /**
     * Each call asks the extent again with the stored band and ranges; nothing is cached here.
     */
    public Iterable<Unit<N, B, V, M>> getUnits(boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
        return this.extent.getUnits(this.bandIdentity, this.startSegmentId, this.endSegmentId, this.startTimeMillis, this.endTimeMillis, reverse, timeFilter, queryTracer);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExtentView[");
        sb.append("startSegmentId=").append(this.startSegmentId);
        sb.append(",endSegmentId=").append(this.endSegmentId);
        sb.append(",startTime=").append(this.startTimeMillis);
        sb.append(",endTime=").append(this.endTimeMillis);
        sb.append(",extent=").append(this.extent);
        sb.append(']');
        return sb.toString();
    }
}
