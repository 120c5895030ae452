/*
 * Presents an index file list whose files are all closed as a read-only extent, covering all time
 * up to the last close time and the list's segment range. Unit queries are answered by trimming
 * the list to the requested segment and time window. Segment bounds are read from the list on each
 * call, while the end time is fixed at construction. Reads need no permits.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

import java.util.Collections;

final class ClosedFileExtent<N, B, V, M> implements Extent<N, B, V, M> {
    private final IndexFileList<N, B, V, M> indexFileList;
    /**
     * Reported as the extent's end time. A query starting at exactly this value returns nothing,
     * so it acts as an exclusive bound.
     */
    private final long lastFileClosedTime;

    public ClosedFileExtent(IndexFileList<N, B, V, M> indexFileList, long lastFileClosedTime) {
        if (indexFileList == null) {
            throw new IllegalArgumentException("indexFileList is null");
        }

        this.indexFileList = indexFileList;

        this.lastFileClosedTime = lastFileClosedTime;
    }

    @Override
    public long getStartSegmentId() {
        Long startSegmentId = indexFileList.getStartSegmentId();
        // A list with no segment ids reports 0 for both bounds. getUnits then returns nothing for
        // any query whose start segment is 0 or more, because the end bound 0 is not above it.
        return startSegmentId != null ? startSegmentId.longValue() : 0;
    }

    @Override
    public long getEndSegmentId() {
        Long endSegmentId = indexFileList.getEndSegmentId();
        return endSegmentId != null ? endSegmentId.longValue() : 0;
    }

    @Override
    public long getStartTimeMillis() {
        // The start is open-ended, so the time-overlap test in getUnits can only reject queries
        // ending at Long.MIN_VALUE. Any query starting later than that is trimmed by
        // subListByTime.
        return Long.MIN_VALUE;
    }

    @Override
    public long getEndTimeMillis() {
        return lastFileClosedTime;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean acquireReadPermit() {
        // Granted unconditionally, so releaseReadPermit has nothing to undo.
        return true;
    }

    @Override
    public void releaseReadPermit() {
    }

    @Override
    public Iterable<Unit<N, B, V, M>> getUnits(BandIdentity<N, B> bandIdentity, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException("start time is greater than end time");
        }

        // trim iteration to our time and segment id range
        long thisStartTimeMillis = getStartTimeMillis();
        long thisEndTimeMillis = getEndTimeMillis();
        if (thisStartTimeMillis >= endTimeMillis || thisEndTimeMillis <= startTimeMillis) {
            // extent outside of time range
            return Collections.emptyList();
        }
        long thisStartSegmentId = getStartSegmentId();
        long thisEndSegmentId = getEndSegmentId();
        // Segment bounds are treated as start-inclusive and end-exclusive: with this extent at
        // 10..20, a query for 20..30 or 0..10 returns an empty list.
        if (thisStartSegmentId >= endSegmentId || thisEndSegmentId <= startSegmentId) {
            // extent outside of segment range
            return Collections.emptyList();
        }

        IndexFileList<N, B, V, M> indexes = indexFileList;
        // Sublists are taken only when the query is narrower than the extent, so a query covering
        // the whole range iterates the list as it stands.
        if (startSegmentId > thisStartSegmentId || endSegmentId < thisEndSegmentId) {
            indexes = indexes.subListBySegmentId(startSegmentId, endSegmentId);
        }
        if (startTimeMillis > thisStartTimeMillis || endTimeMillis < thisEndTimeMillis) {
            indexes = indexes.subListByTime(startTimeMillis, endTimeMillis);
        }
        Iterable<Unit<N, B, V, M>> iterable = indexes.iterable(reverse, timeFilter, queryTracer);
        // The same narrowing test as above decides whether the produced units are also passed
        // through a segment-range filter.
        if (startSegmentId > thisStartSegmentId || endSegmentId < thisEndSegmentId) {
            iterable = EpicStoreUtils.filterBySegmentIdRange(iterable, startSegmentId, endSegmentId);
        }
        return iterable;
    }

    @Override
    public String toString() {
        return "ClosedFileExtent["
                + "startSegmentId=" + getStartSegmentId()
                + ",endSegmentId=" + getEndSegmentId()
                + ",startTime=" + getStartTimeMillis()
                + ",endTime=" + getEndTimeMillis()
                + ']';
    }
}
