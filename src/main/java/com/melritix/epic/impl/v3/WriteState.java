package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Immutable write state that can be atomically swapped into current frame state.
 *
 * @param <B> type of band node representing the instance being stored, such as a device or device interface
 * @param <V> type of sample value
 * @param <M> type of segment metadata object
 */
@Immutable
final class WriteState<N, B, V, M> {
  private final IndexFileList<N, B, V, M> indexFileList;
  private final long lastFileClosedTime;
  private final DataFileWriter<N, B, V, M> openFile;
  private final long lastSegmentClosedTime;
  private final long lastSegmentClosedSegmentId;
  private final ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments;
  private final SegmentWriterImpl<N, B, V, M> openSegment;
  private final long lastSampleInsertedTime;
  private final long samplesWritten;

  /**
   * Starts with no open file, no closing or open segment and zero samples written. Every time
   * field begins at lastFileClosedTime, so later extents and segments are measured from that
   * point.
   */
  public WriteState(IndexFileList<N, B, V, M> indexFileList, long lastFileClosedTime) {
    this(indexFileList, lastFileClosedTime, null, lastFileClosedTime, 0, CollectionUtils.emptyImmutableList(), null,
         lastFileClosedTime, 0);
  }

  public WriteState(
    IndexFileList<N, B, V, M> indexFileList,
    long lastFileClosedTime,
    DataFileWriter<N, B, V, M> openFile,
    long lastSegmentClosedTime,
    long lastSegmentClosedSegmentId,
    ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments,
    SegmentWriterImpl<N, B, V, M> openSegment,
    long lastSampleInsertedTime,
    long samplesWritten
  ) {
    if (indexFileList == null) {
      throw new IllegalArgumentException("indexFileList is null");
    }
    if (closingSegments == null) {
      throw new IllegalArgumentException("closingSegments is null");
    }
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
    return this.lastFileClosedTime;
  }

  public long getLastSegmentClosedTime() {
    return this.lastSegmentClosedTime;
  }

  public long getLastSegmentClosedSegmentId() {
    return this.lastSegmentClosedSegmentId;
  }

  public long getLastSampleInsertedTime() {
    return lastSampleInsertedTime;
  }

  public ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> getClosingSegments() {
    return this.closingSegments;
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
   * Gets the sum of samples written to closed segments and the open segment.
   */
  public long getAllSamplesWritten() {
    // The samplesWritten field counts only finished segments. The open segment's count is added at
    // call time, so two calls on the same state can differ.
    long samplesWritten = this.samplesWritten;
    if (openSegment != null) {
      samplesWritten += openSegment.getSampleCount();
    }
    return samplesWritten;
  }

  /**
   * Returns a copy with only the index file list replaced. This instance is left unchanged, so a
   * reader holding it still sees the old list.
   */
  public WriteState<N, B, V, M> setIndexFileList(IndexFileList<N, B, V, M> indexFileList) {
    return new WriteState<N, B, V, M>(
      indexFileList, lastFileClosedTime, openFile, lastSegmentClosedTime, lastSegmentClosedSegmentId, closingSegments,
      openSegment, lastSampleInsertedTime, samplesWritten
    );
  }

  public List<Extent<N, B, V, M>> getExtents() {
    final List<Extent<N, B, V, M>> extents = new ArrayList<Extent<N, B, V, M>>();

    if (!indexFileList.isEmpty()) {
      // The closed file extent is bounded by lastFileClosedTime + 1, one past the last closed
      // time.
      extents.add(new ClosedFileExtent<N, B, V, M>(indexFileList, lastFileClosedTime + 1));
    }

    if (openFile != null) {
      extents.add(new OpenFileExtent<N, B, V, M>(openFile, lastFileClosedTime, lastSegmentClosedTime + 1, lastSegmentClosedSegmentId));
    }

    // closing segments are closed at extent creation since they must reflect current SWR segment id
    long start = lastSegmentClosedTime;
    for (ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long> pair : closingSegments) {
      long end = pair.getSecond();
      SegmentWriterRef<N, B, V, M> swr = new SegmentWriterRef<N, B, V, M>(pair.getFirst());
      extents.add(new OpenSegmentExtent<N, B, V, M>(swr, start, end + 1, true));
      start = end;
    }

    if (openSegment != null) {
      // Do not close the open SWR segment since this extent is likely to be removed in the next
      // state structure removing and closing this reference would needlessly trigger reference closing.
      SegmentWriterRef<N, B, V, M> swr = new SegmentWriterRef<N, B, V, M>(openSegment);
      // The open segment starts at the last closing segment's close time, or at
      // lastSegmentClosedTime if none are closing.
      extents.add(new OpenSegmentExtent<N, B, V, M>(swr, start, lastSampleInsertedTime + 1, false));
    }

    return extents;
  }

  /**
   * Gets the starting time of the band currently in the instance state.
   */
  public Long getBandTimeRangeStart() {
    // To find the time range, we search from the oldest samples to the newest samples
    if (!indexFileList.isEmpty()) {
      return indexFileList.getStartTime();
    } else if (openFile != null) {
      return openFile.getStartTimeMillis();
    } else if (!closingSegments.isEmpty()) {
      // The first closing segment is the oldest one, since the list is kept in close-time order.
      return closingSegments.iterator().next().getFirst().getStartTimeMillis();
    } else if (openSegment != null) {
      return openSegment.getStartTimeMillis();
    }
    // If all of the band data is empty, then we can't give a time range
    return null;
  }

  /**
   * Gets the exclusive ending time of the band currently in the instance state.
   */
  public Long getBandTimeRangeEnd() {
    // To find the end time, we search from the newest samples to the oldest samples
    if (openSegment != null) {
      return openSegment.getEndTimeMillis();
    } else if (!closingSegments.isEmpty()) {
      // just return the latest closing segment from the set
      return closingSegments.get(closingSegments.size() - 1).getFirst().getEndTimeMillis();
    } else if (openFile != null) {
      return openFile.getEndTimeMillis();
    } else if (!indexFileList.isEmpty()) {
      // The index file list end time is inclusive. Adding 1 makes it exclusive, matching the other
      // branches.
      return indexFileList.getEndTime() + 1;
    }
    // If the band data is empty, then we can't give a time range
    return null;
  }

}
