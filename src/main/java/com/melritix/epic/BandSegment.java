package com.melritix.epic;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.impl.common.BandPath;

/**
 * A chunk of data inside a band.
 *
 * @param <N> Node type
 * @param <B> Band type
 * @param <V> Value type
 * @param <M> Metadata type
 */
public interface BandSegment<N, B, V, M> {

	BandPath<N, B> getBandPath();

	long getStartTime();

	long getEndTime();

	/**
	 * Built fresh from the two getters on each call; the boolean flags fix which ends of the range
	 * are open.
	 */
	default LongRange getRange() {
		return new LongRange(getStartTime(), getEndTime(), false, true);
	}

	int getSampleCount();

	M getMetadata();

	/**
	 * Returns a resource iterator that the caller must dispose, as EpicStoreMain does in a finally
	 * block.
	 */
	ResourceIterator<Sample<N, B, V>> querySamples(EpicQueryTracer queryTracer);

	ResourceIterator<Sample<N, B, V>> querySamples(
			long startTime, long endTime, TimeFilter timeFilter, EpicQueryTracer queryTracer);

	@Deprecated
	ResourceIterator<Sample<N, B, V>> querySamples(
			long startTime, long endTime, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer);

	/**
	 * Only an estimate, so it is no substitute for counting querySamples results.
	 */
	int getApproximateSampleCount(long startTime, long endTime);
}
