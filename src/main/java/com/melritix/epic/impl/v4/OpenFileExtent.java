/*
 * Presents the closed part of a data file that is still being written as an extent. Its segment
 * range runs from the writer's start segment to the last closed segment, and its time range runs
 * from the file start to the time that segment closed. getUnits rejects queries that miss either
 * range or fail the time filter. It then asks the writer for units up to the last closed segment
 * and trims them to the overlapping segment range. Read permits need no bookkeeping here, so
 * acquiring always succeeds.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;

import java.util.Collections;

final class OpenFileExtent<N, B, V, M> implements Extent<N, B, V, M>
{
	private final DataFileWriter<N, B, V, M> dataFileWriter;
	private final long fileStartTime;
	private final long lastSegmentClosedTime;
	private final long lastSegmentClosedSegmentId;

	public OpenFileExtent(DataFileWriter<N, B, V, M> dataFileWriter, long fileStartTime, long lastSegmentClosedTime, long lastSegmentClosedSegmentId)
	{
		if(dataFileWriter == null)
		{
			throw new IllegalArgumentException("dataFileWriter is null");
		}

		this.dataFileWriter = dataFileWriter;
		this.fileStartTime = fileStartTime;
		this.lastSegmentClosedTime = lastSegmentClosedTime;
		this.lastSegmentClosedSegmentId = lastSegmentClosedSegmentId;
	}

	@Override
	public long getStartSegmentId()
	{
		return dataFileWriter.getStartSegmentId();
	}

	@Override
	public long getEndSegmentId()
	{
		return lastSegmentClosedSegmentId;
	}

	@Override
	public long getStartTimeMillis()
	{
		return fileStartTime;
	}

	@Override
	public long getEndTimeMillis()
	{
		return lastSegmentClosedTime;
	}

	@Override
	public boolean isClosed()
	{
		return true;
	}

	@Override
	public boolean acquireReadPermit()
	{
		return true;
	}

	@Override
	public void releaseReadPermit()
	{
		// nothing to release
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

		// Ranges that touch only at an edge count as disjoint: an extent spanning 100 to 200 and a
		// query from 200 to 300 return nothing.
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

		// A null band means no band restriction. Otherwise the writer is asked whether the band
		// exists as of the last closed segment.
		if(bandIdentity == null || dataFileWriter.hasBand(bandIdentity, lastSegmentClosedSegmentId))
		{
			Iterable<Unit<N, B, V, M>> units = dataFileWriter.getUnits(lastSegmentClosedSegmentId, lastSegmentClosedTime);
			// Clamp the query to the extent: a query of segments 5 to 20 over an extent starting
			// at 8, with last closed segment 12, becomes 8 to 12.
			startSegmentId = Math.max(startSegmentId, thisStartSegmentId);
			endSegmentId = Math.min(endSegmentId, lastSegmentClosedSegmentId);
			return EpicStoreUtils.filterBySegmentIdRange(units, startSegmentId, endSegmentId);
		}

		return Collections.emptyList();
	}

	@Override
	public String toString()
	{
		return "OpenFileExtent[startSegmentId=" + getStartSegmentId() + ",endSegmentId=" + getEndSegmentId() + ",startTime=" + getStartTimeMillis() + ",endTime=" + getEndTimeMillis() + "]";
	}

}
