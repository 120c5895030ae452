/*
 * Exposes one segment still held by its writer as an extent covering segment ids id to id + 1,
 * with time bounds fixed at construction. Reading requires the order acquireReadPermit, getUnits,
 * releaseReadPermit. Acquiring resolves the SegmentWriterRef into a live writer, and getUnits
 * fails with IllegalStateException without it. A SegmentWriterAccess registered with SharedCleaner
 * logs a warning if a permit is still held when its action runs.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.lang.SharedCleaner;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class OpenSegmentExtent<N, B, V, M> implements Extent<N, B, V, M> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final long segmentStartTime;
	private final long lastSampleWrittenTime; // used as the end time for this extent
	private final boolean closed;
	private final SegmentWriterAccess<N, B, V, M> segmentWriterAccess;

	public OpenSegmentExtent(final SegmentWriterRef<N, B, V, M> segmentWriterRef,
			final long segmentStartTime, final long lastSampleWrittenTime, final boolean closed) {
		if (segmentWriterRef == null) throw new IllegalArgumentException("segmentWriterRef is null");
		this.segmentStartTime = segmentStartTime;
		this.lastSampleWrittenTime = lastSampleWrittenTime;
		this.closed = closed;
		// SegmentWriterAccess is a static class holding only the ref, so the registered action
		// keeps no reference to this extent.
		this.segmentWriterAccess = new SegmentWriterAccess<N, B, V, M>(segmentWriterRef);
		SharedCleaner.register(this, segmentWriterAccess);
	}

	@Override public long getStartSegmentId() {
		return segmentWriterAccess.getSegmentId();
	}

	@Override public long getEndSegmentId() {
		return segmentWriterAccess.getSegmentId() + 1;
	}

	@Override public long getStartTimeMillis() {
		return segmentStartTime;
	}

	@Override public long getEndTimeMillis() {
		return lastSampleWrittenTime;
	}

	@Override public boolean isClosed() {
		return closed;
	}

	@Override public boolean acquireReadPermit() {
		return segmentWriterAccess.acquireReadPermit();
	}

	@Override public void releaseReadPermit() {
		segmentWriterAccess.releaseReadPermit();
	}

	/**
	 * Applies the same half-open time, filter and segment checks as OpenFileExtent, then the band
	 * check on the live writer. A match returns every unit of the writer without further segment
	 * filtering, since the extent is a single segment.
	 */
	@Override
	public Iterable<Unit<N, B, V, M>> getUnits(final BandIdentity<B> bandIdentity, final long startSegmentId, final long endSegmentId,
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
		final SegmentWriterImpl<N, B, V, M> segmentWriter = segmentWriterAccess.getSegmentWriter();
		if (bandIdentity != null && !segmentWriter.hasBand(bandIdentity)) {
			return Collections.emptyList();
		}
		return segmentWriter.getUnits();
	}

	@Override
	public String toString() {
		return "OpenSegmentExtent[startSegmentId=" + getStartSegmentId() +
				",endSegmentId=" + getEndSegmentId() +
				",startTime=" + getStartTimeMillis() +
				",endTime=" + getEndTimeMillis() +
				"]";
	}

	private static class SegmentWriterAccess<N, B, V, M> implements Runnable {

		private final SegmentWriterRef<N, B, V, M> segmentWriterRef;
		private SegmentWriterImpl<N, B, V, M> segmentWriter;
		private volatile SegmentWriterImpl<N, B, V, M> segmentWriterVolatile;

		public SegmentWriterAccess(final SegmentWriterRef<N, B, V, M> segmentWriterRef) {
			ValidationUtils.checkNull(segmentWriterRef);
			this.segmentWriterRef = segmentWriterRef;
		}

		public long getSegmentId() {
			return segmentWriterRef.getSegmentId();
		}

		public boolean acquireReadPermit() {
			// Returns false when the ref yields no writer, and then the extent cannot be read.
			segmentWriter = segmentWriterRef.get();
			// run() checks this volatile copy rather than the plain field, so it sees the latest
			// acquire or release made by any thread.
			segmentWriterVolatile = segmentWriter;
			return segmentWriter != null;
		}

		public void releaseReadPermit() {
			segmentWriter = null;
			segmentWriterVolatile = null;
		}

		public SegmentWriterImpl<N, B, V, M> getSegmentWriter() {
			// Fails for calls made before acquireReadPermit or after releaseReadPermit.
			if (segmentWriter == null) throw new IllegalStateException("read lock not acquired");
			return segmentWriter;
		}

		@Override public void run() {
			if (segmentWriterVolatile != null) {
				LOGGER.warn("OpenSegmentExtent was not released!");
			}
		}
	}
}
