/*
 * Immutable snapshot of the writer's progress, replaced rather than changed. It holds the closed
 * index files, an optional open data file, segments being closed together with their end times, an
 * optional open segment, and the times and counts that separate these sources. getExtents splits
 * the covered time into consecutive extents in that order, so a reader can query each source for
 * its own range. getBandTimeRangeStart and getBandTimeRangeEnd take the outer bounds from the
 * oldest and the newest source that exists.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
final class WriteState<N, B, V, M> {
    private final String instanceName;
    private final IndexFileList<N, B, V, M> indexFileList;
    private final long lastFileClosedTime;
    private final DataFileWriter<N, B, V, M> openFile;
    private final long lastSegmentClosedTime;
    private final long lastSegmentClosedSegmentId;
    /**
     * Each pair holds a segment that is being closed and the time recorded as its end; getExtents
     * chains the pairs in list order.
     */
    private final ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments;
    private final SegmentWriterImpl<N, B, V, M> openSegment;
    private final long lastSampleInsertedTime;
    private final long samplesWritten;

    /**
     * Starts with no open file, no open segment and no closing segments. Every boundary time is
     * set to lastFileClosedTime, so later extents begin where the closed files end, and the
     * segment id and sample count start at zero.
     */
    public WriteState(String instanceName, IndexFileList<N, B, V, M> indexFileList, long lastFileClosedTime) {
        this(
                instanceName,
                indexFileList,
                lastFileClosedTime,
                null,
                lastFileClosedTime,
                0L,
                CollectionUtils.<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>>emptyImmutableList(),
                null,
                lastFileClosedTime,
                0L);
    }

    /**
     * instanceName, indexFileList and closingSegments must be non-null; openFile and openSegment
     * may be null, meaning there is none.
     */
    public WriteState(String instanceName, IndexFileList<N, B, V, M> indexFileList, long lastFileClosedTime, DataFileWriter<N, B, V, M> openFile, long lastSegmentClosedTime, long lastSegmentClosedSegmentId, ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments, SegmentWriterImpl<N, B, V, M> openSegment, long lastSampleInsertedTime, long samplesWritten) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (indexFileList == null) {
            throw new IllegalArgumentException("indexFileList is null");
        }
        if (closingSegments == null) {
            throw new IllegalArgumentException("closingSegments is null");
        }

        this.instanceName = instanceName;
        this.indexFileList = indexFileList;
        this.lastFileClosedTime = lastFileClosedTime;
        this.openFile = openFile;
        this.lastSegmentClosedTime = lastSegmentClosedTime;
        this.lastSegmentClosedSegmentId = lastSegmentClosedSegmentId;
        this.closingSegments = closingSegments;
        this.openSegment = openSegment;
        this.lastSampleInsertedTime = lastSampleInsertedTime;
        this.samplesWritten = samplesWritten;
    }

    public IndexFileList<N, B, V, M> getIndexFileList() {
        return indexFileList;
    }

    public long getLastFileClosedTime() {
        return lastFileClosedTime;
    }

    public long getLastSegmentClosedTime() {
        return lastSegmentClosedTime;
    }

    public long getLastSegmentClosedSegmentId() {
        return lastSegmentClosedSegmentId;
    }

    public long getLastSampleInsertedTime() {
        return lastSampleInsertedTime;
    }

    public ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> getClosingSegments() {
        return closingSegments;
    }

    public DataFileWriter<N, B, V, M> getOpenFile() {
        return openFile;
    }

    public SegmentWriterImpl<N, B, V, M> getOpenSegment() {
        return openSegment;
    }

    public long getSamplesWritten() {
        return samplesWritten;
    }

    /**
     * Adds the open segment's live count to the stored total. Example: 500 stored plus 20 in the
     * open segment gives 520.
     */
    public long getAllSamplesWritten() {
        long samplesWritten = this.samplesWritten;
        if (openSegment != null) {
            samplesWritten += (long) openSegment.getSampleCount();
        }
        return samplesWritten;
    }

    /**
     * Copies every other field unchanged into a new state.
     */
    public WriteState<N, B, V, M> setIndexFileList(IndexFileList<N, B, V, M> indexFileList) {
        return new WriteState<>(instanceName, indexFileList, lastFileClosedTime, openFile, lastSegmentClosedTime, lastSegmentClosedSegmentId, closingSegments, openSegment, lastSampleInsertedTime, samplesWritten);
    }

    public List<Extent<N, B, V, M>> getExtents() {
        List<Extent<N, B, V, M>> extents = new ArrayList<>();
        if (!indexFileList.isEmpty()) {
            // The closed-file extent is given one past lastFileClosedTime as its bound; the
            // open-file extent then starts at lastFileClosedTime.
            extents.add(new ClosedFileExtent<>(indexFileList, lastFileClosedTime + 1));
        }
        if (openFile != null) {
            extents.add(new OpenFileExtent<>(openFile, lastFileClosedTime, lastSegmentClosedTime + 1, lastSegmentClosedSegmentId));
        }
        // Each closing segment starts at the previous one's end, beginning from
        // lastSegmentClosedTime. Example: lastSegmentClosedTime 1000 with closing ends 1500 and
        // 1800 gives bounds 1000 to 1501 and 1500 to 1801, and the open segment then starts at
        // 1800.
        long start = lastSegmentClosedTime;
        for (ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long> pair : closingSegments) {
            long end = pair.getSecond();
            SegmentWriterRef<N, B, V, M> swr = new SegmentWriterRef<>(pair.getFirst());
            // The true flag marks these extents as closing segments; the open segment below passes
            // false.
            extents.add(new OpenSegmentExtent<>(instanceName, swr, start, end + 1, true));
            start = end;
        }
        if (openSegment != null) {
            SegmentWriterRef<N, B, V, M> swr = new SegmentWriterRef<>(openSegment);
            // Runs from the last closing end, or from lastSegmentClosedTime when nothing is
            // closing, to one past the time of the last inserted sample.
            extents.add(new OpenSegmentExtent<>(instanceName, swr, start, lastSampleInsertedTime + 1, false));
        }
        return extents;
    }

    /**
     * Checks sources from oldest to newest and returns the start of the first one present; null
     * when nothing has been written.
     */
    public Long getBandTimeRangeStart() {
        if (!indexFileList.isEmpty()) {
            return indexFileList.getStartTime();
        } else if (openFile != null) {
            return openFile.getStartTimeMillis();
        } else if (!closingSegments.isEmpty()) {
            return closingSegments.iterator().next().getFirst().getStartTimeMillis();
        } else if (openSegment != null) {
            return openSegment.getStartTimeMillis();
        } else {
            return null;
        }
    }

    /**
     * Checks sources from newest to oldest. Only the closed-file end gets one added, which keeps
     * it in line with the bound getExtents gives closed files.
     */
    public Long getBandTimeRangeEnd() {
        if (openSegment != null) {
            return openSegment.getEndTimeMillis();
        } else if (!closingSegments.isEmpty()) {
            return closingSegments.get(closingSegments.size() - 1).getFirst().getEndTimeMillis();
        } else if (openFile != null) {
            return openFile.getEndTimeMillis();
        } else if (!indexFileList.isEmpty()) {
            return indexFileList.getEndTime() + 1;
        } else {
            return null;
        }
    }
}
