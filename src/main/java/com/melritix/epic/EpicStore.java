/*
 * Declares a store of time-stamped samples addressed by band path, with N, B, V and M as the node
 * element, band, value and metadata types also used by Sample and BandSegment. Writes go through
 * insertSamples; reads ask for node paths, band paths, time-range bounds, segments, approximate
 * counts or samples, each in a no-argument form and a form taking EpicQueryParams. The rest covers
 * backup and purge, closing the open segment or file, mounting further directories with
 * priorities, reading cache statistics, and closing the store.
 */
package com.melritix.epic;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.epic.impl.common.BandPath;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface EpicStore<N, B, V, M> {
	// query

	default void insertSamples(final Sample<N, B, V>... samples) throws EpicStoreException {
		// Varargs form wraps the array with Arrays.asList and passes it to the list overload, so
		// both forms behave alike.
		insertSamples(Arrays.asList(samples));
	}

	void insertSamples(List<Sample<N, B, V>> samples) throws EpicStoreException;

	default List<Path<N>> queryNodes() throws EpicStoreException {
		// Each no-argument overload passes a fresh EpicQueryParams: root node path, full long time
		// range, band paths null, fusing on.
		return queryNodes(new EpicQueryParams<>());
	}

	List<Path<N>> queryNodes(EpicQueryParams<N, B> params) throws EpicStoreException;

	default List<BandPath<N, B>> queryBandPaths() throws EpicStoreException {
		return queryBandPaths(new EpicQueryParams<>());
	}

	List<BandPath<N, B>> queryBandPaths(EpicQueryParams<N, B> params) throws EpicStoreException;

	default ImmutablePair<Long, Long> queryBandTimeRange() throws EpicStoreException {
		return queryBandTimeRange(new EpicQueryParams<>());
	}

	ImmutablePair<Long, Long> queryBandTimeRange(EpicQueryParams<N, B> params) throws EpicStoreException;

	default Long queryBandTimeRangeStart() throws EpicStoreException {
		return queryBandTimeRangeStart(new EpicQueryParams<>());
	}

	Long queryBandTimeRangeStart(EpicQueryParams<N, B> params) throws EpicStoreException;

	default Long queryBandTimeRangeEnd() throws EpicStoreException {
		return queryBandTimeRangeEnd(new EpicQueryParams<>());
	}

	Long queryBandTimeRangeEnd(EpicQueryParams<N, B> params) throws EpicStoreException;

	default ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments() throws EpicStoreException {
		return queryBandSegments(new EpicQueryParams<>());
	}

	/**
	 * Results arrive as ResourceIterators; the demo program disposes each one in a finally block
	 * once it has read it.
	 */
	ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments(
			EpicQueryParams<N, B> params) throws EpicStoreException;

	default long queryApproximateSampleCount() throws EpicStoreException {
		return queryApproximateSampleCount(new EpicQueryParams<>());
	}

	long queryApproximateSampleCount(EpicQueryParams<N, B> params) throws EpicStoreException;

	default ResourceIterator<Sample<N, B, V>> querySamples() throws EpicStoreException {
		return querySamples(new EpicQueryParams<>());
	}

	ResourceIterator<Sample<N, B, V>> querySamples(EpicQueryParams<N, B> params) throws EpicStoreException;

	// maintenance

	long getStoredSize();

	long getPurgeableStoredSize();

	void backup(File toDir) throws EpicStoreException;

	void backupBeforePurge(File toDir) throws EpicStoreException;

	void purgeBefore(long time) throws EpicStoreException;

	void purgeOldest(long size) throws EpicStoreException;

	void closeSegment();

	void closeFile();

	// mount

	boolean isMountable(File dir);

	void mount(File dir) throws EpicStoreException;

	void unmount(File dir) throws EpicStoreException;

	List<File> getMounts();

	void setMountPriority(File dir, int priority) throws EpicStoreException;

	// stats

	CacheStats getMetaIndexCacheStats();

	CacheStats getIndexCacheStats();

	CacheStats getUnitBandCacheStats();

	// util

	void close();
}
