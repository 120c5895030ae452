/*
 * Presents a data file that is still open for writing as a closed extent. Its start segment comes
 * from the DataFileWriter, while its end segment and end time are fixed values captured at
 * construction. getUnits answers queries from the writer's units, limited to the segments this
 * snapshot covers.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

import java.util.Collections;

final class OpenFileExtent<N, B, V, M> implements Extent<N, B, V, M> {

	private final DataFileWriter<N, B, V, M> dataFileWriter;
	private final long fileStartTime;
	private final long lastSegmentClosedTime; // used as the end time for this file extent
	private final long lastSegmentClosedSegmentId; // used as the end segment for this file extent

	public OpenFileExtent(final DataFileWriter<N, B, V, M> dataFileWriter,
			final long fileStartTime, final long lastSegmentClosedTime,
			final long lastSegmentClosedSegmentId) {
		if (dataFileWriter == null) throw new IllegalArgumentException("dataFileWriter is null");
		this.dataFileWriter = dataFileWriter;
		this.fileStartTime = fileStartTime;
		this.lastSegmentClosedTime = lastSegmentClosedTime;
		this.lastSegmentClosedSegmentId = lastSegmentClosedSegmentId;
	}

	@Override public long getStartSegmentId() {
		return dataFileWriter.getStartSegmentId();
	}

	@Override public long getEndSegmentId() {
		return lastSegmentClosedSegmentId;
	}

	@Override public long getStartTimeMillis() {
		return fileStartTime;
	}

	@Override public long getEndTimeMillis() {
		return lastSegmentClosedTime;
	}

	@Override public boolean isClosed() {
		// Reports closed whatever the writer's state, and read permits are no-ops.
		return true;
	}

	@Override public boolean acquireReadPermit() {
		return true;
	}

	@Override public void releaseReadPermit() {
	}

	/**
	 * Returns empty when the query's time window, timeFilter or segment range misses this extent,
	 * or when the requested band is absent from the file. Ranges are half-open, so an extent
	 * ending at 500 does not match a query starting at 500; a null band skips the band check.
	 */
	@Override
	public Iterable<Unit<N, B, V, M>> getUnits(final BandIdentity<B> bandIdentity, long startSegmentId, long endSegmentId,
			final long startTimeMillis, final long endTimeMillis, final boolean reverse, final TimeFilter timeFilter,
			final EpicQueryTracer queryTracer) {
		if (startTimeMillis > endTimeMillis) throw new IllegalArgumentException("start time is greater than end time");
		final long thisStartTimeMillis = getStartTimeMillis();
		final long thisEndTimeMillis = getEndTimeMillis();
		if (thisStartTimeMillis >= endTimeMillis || thisEndTimeMillis <= startTimeMillis) {
			return Collections.emptyList();
		}
		if (timeFilter != null && !timeFilter.accept(thisStartTimeMillis, thisEndTimeMillis)) {
			return Collections.emptyList();
		}
		final long thisStartSegmentId = getStartSegmentId();
		final long thisEndSegmentId = getEndSegmentId();
		if (thisStartSegmentId >= endSegmentId || thisEndSegmentId <= startSegmentId) {
			return Collections.emptyList();
		}
		if (bandIdentity != null && !dataFileWriter.hasBand(bandIdentity)) {
			return Collections.emptyList();
		}
		final Iterable<Unit<N, B, V, M>> units = dataFileWriter.getUnits();
		// constrain the range by the segment ids of this extent, since this extent may not
		// include all segments from this file
		startSegmentId = Math.max(startSegmentId, thisStartSegmentId);
		endSegmentId = Math.min(endSegmentId, lastSegmentClosedSegmentId);
		// Units of all bands pass through, narrowed only by segment range: extent segments 10 to
		// 15 and query 12 to 20 give 12 to 15.
		return EpicStoreUtils.filterBySegmentIdRange(units, startSegmentId, endSegmentId);
	}

	@Override
	public String toString() {
		return "OpenFileExtent[startSegmentId=" + getStartSegmentId() +
				",endSegmentId=" + getEndSegmentId() +
				",startTime=" + getStartTimeMillis() +
				",endTime=" + getEndTimeMillis() +
				"]";
	}
}
