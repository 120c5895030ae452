/*
 * Presents a list of closed index files as an extent whose time range runs from Long.MIN_VALUE to
 * the time the last file was closed, and whose segment range comes from the list, using 0 when the
 * list reports no bound. Read permits are always granted and releasing one does nothing. getUnits
 * cuts the list to the requested segment and time ranges only where the query is narrower than the
 * extent, then filters the resulting units by segment id.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

import java.util.Collections;

final class ClosedFileExtent<N, B, V, M> implements Extent<N, B, V, M> {
    private final IndexFileList<N, B, V, M> indexFileList;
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
        return startSegmentId != null ? startSegmentId : 0L;
    }

    @Override
    public long getEndSegmentId() {
        Long endSegmentId = indexFileList.getEndSegmentId();
        return endSegmentId != null ? endSegmentId : 0L;
    }

    @Override
    public long getStartTimeMillis() {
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
        return true;
    }

    @Override
    public void releaseReadPermit() {
    }

    @Override
    public Iterable<Unit<N, B, V, M>> getUnits(
            BandIdentity<B> bandIdentity,
            long startSegmentId,
            long endSegmentId,
            long startTimeMillis,
            long endTimeMillis,
            boolean reverse,
            TimeFilter timeFilter,
            EpicQueryTracer queryTracer) {
        if (startTimeMillis > endTimeMillis) {
            throw new IllegalArgumentException("start time is greater than end time");
        }

        long thisStartTimeMillis = getStartTimeMillis();
        long thisEndTimeMillis = getEndTimeMillis();

        // A query that ends at or before the extent's start, or starts at or after
        // lastFileClosedTime, returns nothing.
        if (thisStartTimeMillis >= endTimeMillis || thisEndTimeMillis <= startTimeMillis) {
            return Collections.emptyList();
        }

        long thisStartSegmentId = getStartSegmentId();
        long thisEndSegmentId = getEndSegmentId();

        // Ranges are compared with exclusive ends: an extent with segments 10 to 20 and a query
        // from 20 to 30 give thisEndSegmentId 20 <= 20, so the result is empty.
        if (thisStartSegmentId >= endSegmentId || thisEndSegmentId <= startSegmentId) {
            return Collections.emptyList();
        }

        IndexFileList<N, B, V, M> indexes = indexFileList;

        // The list is only cut when the query range is narrower than the extent, so a query
        // covering the whole extent uses the list unchanged.
        if (startSegmentId > thisStartSegmentId || endSegmentId < thisEndSegmentId) {
            indexes = indexes.subListBySegmentId(startSegmentId, endSegmentId);
        }

        if (startTimeMillis > thisStartTimeMillis || endTimeMillis < thisEndTimeMillis) {
            indexes = indexes.subListByTime(startTimeMillis, endTimeMillis);
        }

        Iterable<Unit<N, B, V, M>> iterable = indexes.iterable(reverse, timeFilter, queryTracer);

        // After the cut by file, units are still filtered one by one to the requested segment id
        // range.
        if (startSegmentId > thisStartSegmentId || endSegmentId < thisEndSegmentId) {
            iterable = EpicStoreUtils.filterBySegmentIdRange(iterable, startSegmentId, endSegmentId);
        }

        return iterable;
    }

    @Override
    public String toString() {
        return "ClosedFileExtent[startSegmentId=" + getStartSegmentId() + ",endSegmentId=" + getEndSegmentId() + ",startTime=" + getStartTimeMillis() + ",endTime=" + getEndTimeMillis() + "]";
    }
}
