/*
 * Presents the single segment held by a segment writer as an extent. It spans that segment id up
 * to the next one, and runs from the segment start time to the time of the last written sample. A
 * reader must call acquireReadPermit, which fetches the writer from its reference, before
 * getUnits, and must call releaseReadPermit afterwards. getUnits throws IllegalStateException when
 * its overlap checks pass without a held permit. The access object is registered with
 * SharedCleaner, and when it runs it logs a warning naming the instance if a permit is still held.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.lang.SharedCleaner;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class OpenSegmentExtent<N, B, V, M> implements Extent<N, B, V, M>
{
	private static final Logger LOGGER = LogManager.getLogger();

	private final long segmentStartTime;
	private final long lastSampleWrittenTime;
	private final boolean closed;
	private final SegmentWriterAccess<N, B, V, M> segmentWriterAccess;

	public OpenSegmentExtent(String instanceName,
							 SegmentWriterRef<N, B, V, M> segmentWriterRef,
							 long segmentStartTime,
							 long lastSampleWrittenTime,
							 boolean closed)
	{
		if(instanceName == null)
		{
			throw new IllegalArgumentException("instanceName is null");
		}

		if(segmentWriterRef == null)
		{
			throw new IllegalArgumentException("segmentWriterRef is null");
		}

		this.segmentStartTime = segmentStartTime;
		this.lastSampleWrittenTime = lastSampleWrittenTime;
		this.closed = closed;
		segmentWriterAccess = new SegmentWriterAccess<>(segmentWriterRef, instanceName);
		SharedCleaner.register(this, segmentWriterAccess);
	}

	@Override
	public long getStartSegmentId()
	{
		return segmentWriterAccess.getSegmentId();
	}

	@Override
	public long getEndSegmentId()
	{
		// The segment range is half-open over one id: segment 7 spans 7 to 8, so a query from
		// segment 8 onward misses it.
		return segmentWriterAccess.getSegmentId() + 1;
	}

	@Override
	public long getStartTimeMillis()
	{
		return segmentStartTime;
	}

	@Override
	public long getEndTimeMillis()
	{
		return lastSampleWrittenTime;
	}

	@Override
	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public boolean acquireReadPermit()
	{
		// Returns false when the reference yields no writer; getUnits then throws once its overlap
		// checks pass.
		return segmentWriterAccess.acquireReadPermit();
	}

	@Override
	public void releaseReadPermit()
	{
		segmentWriterAccess.releaseReadPermit();
	}

	@Override
	public Iterable<Unit<N, B, V, M>> getUnits(BandIdentity<N, B> bandIdentity, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer)
	{
		if(startTimeMillis > endTimeMillis)
		{
			throw new IllegalArgumentException("start time is greater than end time");
		}

		long thisStartTimeMillis = getStartTimeMillis();
		long thisEndTimeMillis = getEndTimeMillis();

		if(thisStartTimeMillis >= endTimeMillis || thisEndTimeMillis <= startTimeMillis ||
		   (timeFilter != null && !timeFilter.accept(thisStartTimeMillis, thisEndTimeMillis)))
		{
			return Collections.emptyList();
		}

		long thisStartSegmentId = getStartSegmentId();
		long thisEndSegmentId = getEndSegmentId();

		if(thisStartSegmentId >= endSegmentId || thisEndSegmentId <= startSegmentId)
		{
			return Collections.emptyList();
		}

		// Reached only after the range checks, so a query that misses the segment never needs a
		// permit.
		SegmentWriterImpl<N, B, V, M> segmentWriter = segmentWriterAccess.getSegmentWriter();

		// Once the segment matches, all units of the writer are returned without segment or time
		// trimming; a null band means no band restriction.
		return bandIdentity == null || segmentWriter.hasBand(bandIdentity) ? segmentWriter.getUnits() : Collections.emptyList();
	}

	@Override
	public String toString()
	{
		return "OpenSegmentExtent[startSegmentId=" + getStartSegmentId() + ",endSegmentId=" + getEndSegmentId() + ",startTime=" + getStartTimeMillis() + ",endTime=" + getEndTimeMillis() + "]";
	}

	/**
	 * Static, so it holds no reference to the enclosing extent; it keeps the writer reference and
	 * the permit state apart from the extent.
	 */
	private static class SegmentWriterAccess<N, B, V, M> implements Runnable
	{
		private final SegmentWriterRef<N, B, V, M> segmentWriterRef;
		private final String instanceName;

		private SegmentWriterImpl<N, B, V, M> segmentWriter;
		/**
		 * Written together with segmentWriter. run reads only this volatile copy, so the latest
		 * acquire or release is visible to whichever thread runs the check.
		 */
		private volatile SegmentWriterImpl<N, B, V, M> segmentWriterVolatile;

		public SegmentWriterAccess(SegmentWriterRef<N, B, V, M> segmentWriterRef, String instanceName)
		{
			ValidationUtils.checkNull(segmentWriterRef);
			ValidationUtils.checkNull(instanceName);
			this.segmentWriterRef = segmentWriterRef;
			this.instanceName = instanceName;
		}

		public long getSegmentId()
		{
			return segmentWriterRef.getSegmentId();
		}

		public boolean acquireReadPermit()
		{
			segmentWriter = segmentWriterRef.get();
			segmentWriterVolatile = segmentWriter;
			return segmentWriter != null;
		}

		public void releaseReadPermit()
		{
			// Clears both copies so that run no longer reports an unreleased permit.
			segmentWriter = null;
			segmentWriterVolatile = null;
		}

		public SegmentWriterImpl<N, B, V, M> getSegmentWriter()
		{
			if(segmentWriter == null)
			{
				throw new IllegalStateException("read lock not acquired");
			}

			return segmentWriter;
		}

		@Override
		public void run()
		{
			if(segmentWriterVolatile != null)
			{
				LOGGER.warn(String.format("[%s] OpenSegmentExtent was not released!", instanceName));
			}
		}

	}

}
