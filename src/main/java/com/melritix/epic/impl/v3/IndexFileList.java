package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * List of index files.
 * 
 * <p>Certain properties should hold true:
 * <ul>
 * <li>file info list should be sorted by index file ID
 * <li>segment ID ranges should be disjoint and ordered by <b>index file ID</b>
 * <li>time ranges should be disjoint (except maybe for the left time) and ordered by <b>index file ID</b>
 * </ul>
 */
@Immutable
final class IndexFileList<N, B, V, M> {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	private final File dataDir;
	private final DataManager<N, B, V, M> dataManager;
	private final UnitIndexCache<N, B, M> unitIndexCache;
	private final ImmutableList<IndexFileInfo> indexFileInfos;
	
	/**
	 * Does not check ordering. Every caller here passes a list that was validated by
	 * createIndexFileList or taken from such a list.
	 */
	private IndexFileList(
			File dataDir,
			DataManager<N, B, V, M> dataManager,
			UnitIndexCache<N, B, M> indexCache,
			ImmutableList<IndexFileInfo> indexFileInfos) {
		if (dataDir == null) {
			throw new IllegalArgumentException("dataDir is null");
		}
		if (dataManager == null) {
			throw new IllegalArgumentException("dataManager is null");
		}
		if (indexCache == null) {
			throw new IllegalArgumentException("indexCache is null");
		}
		if (indexFileInfos == null) {
			throw new IllegalArgumentException("indexFileInfos is null");
		}
		
		this.dataDir = dataDir;
		this.dataManager = dataManager;
		this.unitIndexCache = indexCache;
		this.indexFileInfos = indexFileInfos;
	}
	
	/**
	 * Builds a list that satisfies the class-level properties. Entries that break them are logged
	 * and dropped rather than thrown on.
	 */
	public static <N, B, V, M> IndexFileList<N, B, V, M> createIndexFileList(
			File dataDir,
			DataManager<N, B, V, M> dataManager,
			UnitIndexCache<N, B, M> indexCache,
			List<IndexFileInfo> indexFileInfos) {
		if (dataDir == null) {
			throw new IllegalArgumentException("dataDir is null");
		}
		if (dataManager == null) {
			throw new IllegalArgumentException("dataManager is null");
		}
		if (indexCache == null) {
			throw new IllegalArgumentException("indexCache is null");
		}
		if (indexFileInfos == null) {
			throw new IllegalArgumentException("indexFileInfos is null");
		}
		
		ImmutableListBuilder<IndexFileInfo> indexFileInfosBuilder = new ImmutableListBuilder<>(indexFileInfos);
		
		// Sorting first lets the pass below compare each file only with the last kept one. A
		// rejected file leaves lastFile unchanged, so one bad entry does not also drop the file
		// after it.
		indexFileInfosBuilder.sort(new IndexFileIdComparator());
		
		/* Validate the order of the index files. */
		Iterator<IndexFileInfo> iter = indexFileInfosBuilder.iterator();
		if (iter.hasNext()) {
			IndexFileInfo lastFile = iter.next();
			while (iter.hasNext()) {
				IndexFileInfo nextFile = iter.next();
				
				// After the sort this can only be equality, so of two files with the same id only
				// the first in sorted order is kept.
				if (lastFile.getIndexFileId() >= nextFile.getIndexFileId()) {
					LOGGER.warn("ignoring index file with duplicate index file id");
					iter.remove();
					continue;
				}
				
				LongRange lastSegmentIdRange = lastFile.getSegmentIdRange();
				LongRange nextSegmentIdRange = nextFile.getSegmentIdRange();
				if (lastSegmentIdRange.overlaps(nextSegmentIdRange) || lastSegmentIdRange.compareTo(nextSegmentIdRange) > 0) {
					LOGGER.warn(String.format("ignoring index file with out-of-order or overlapping segment id range (%s >= %s)",
							lastSegmentIdRange, nextSegmentIdRange));
					iter.remove();
					continue;
				}
				
				LongRange lastTimeRange = lastFile.getTimeRange();
				LongRange nextTimeRange = nextFile.getTimeRange();
				// Time ranges are checked with overlapsInternal, unlike segment id ranges, in line
				// with the class-level rule that time ranges may share an endpoint.
				if (lastTimeRange.overlapsInternal(nextTimeRange) || lastTimeRange.compareTo(nextTimeRange) > 0) {
					LOGGER.warn("ignoring index file with out-of-order or overlapping time range");
					iter.remove();
					continue;
				}
				
				lastFile = nextFile;
			}
		}
		
		return new IndexFileList<>(dataDir, dataManager, indexCache, indexFileInfosBuilder.freeze());
	}
	
	/**
	 * Returns a new list that has the supplied index file info appended
	 * at the end, or the same list if the supplied index file info is
	 * overlapping or out-of-order with respect to index file id,
	 * segment id range or time range.
	 */
	public IndexFileList<N, B, V, M> appendIndexFile(IndexFileInfo indexFileInfo) {
		if (indexFileInfo == null) {
			throw new IllegalArgumentException("indexFileInfo is null");
		}
		
		// Because the list is ordered, checking against the last file is enough. An empty list
		// accepts any file.
		if (!indexFileInfos.isEmpty()) {
			IndexFileInfo lastFile = indexFileInfos.get(indexFileInfos.size() - 1);
			
			if (indexFileInfo.getIndexFileId() <= lastFile.getIndexFileId()) {
				LOGGER.warn("ignoring index file with duplicate or out-of-order index file id");
				return this;
			}
			
			LongRange segmentIdRange = indexFileInfo.getSegmentIdRange();
			LongRange lastSegmentIdRange = lastFile.getSegmentIdRange();
			if (segmentIdRange.overlaps(lastSegmentIdRange) || segmentIdRange.compareTo(lastSegmentIdRange) < 0) {
				LOGGER.warn("ignoring index with overlapping or out-of-order segment id range");
				return this;
			}
			
			LongRange timeRange = indexFileInfo.getTimeRange();
			LongRange lastTimeRange = lastFile.getTimeRange();
			if (timeRange.overlapsInternal(lastTimeRange) || timeRange.compareTo(lastTimeRange) < 0) {
				LOGGER.warn("ignoring index with overlapping or out-of-order time range");
				return this;
			}
		}
		
		return new IndexFileList<>(dataDir, dataManager, unitIndexCache, CollectionUtils.immutableAdd(indexFileInfos, indexFileInfos.size(), indexFileInfo));
	}
	
	public boolean isEmpty() {
		return indexFileInfos.isEmpty();
	}
	
	/**
	 * Remove data before a timestamp.
	 */
	public ImmutablePair<IndexFileList<N, B, V, M>, List<File>> removeBefore(long timeMillis, boolean preserveLast) {
		// Right ends ascend with the files, so if the first file ends after the cutoff, no file
		// can be removed.
		if (indexFileInfos.isEmpty()
				|| preserveLast && indexFileInfos.size() == 1
				|| indexFileInfos.get(0).getTimeRange().getRight() > timeMillis) {
			return new ImmutablePair<>(this, Collections.<File>emptyList());
		}
		
		ImmutableListBuilder<IndexFileInfo> keepFiles = new ImmutableListBuilder<>();
		ImmutableListBuilder<File> removeFiles = new ImmutableListBuilder<>();
		
		Iterator<IndexFileInfo> iter = indexFileInfos.iterator();
		while (iter.hasNext()) {
			IndexFileInfo file = iter.next();
			
			/* Don't delete the last file unless preserveLast is set to false. */
			if (file.getTimeRange().getRight() <= timeMillis && (iter.hasNext() || !preserveLast)) {
				removeFiles.add(file.getFile());
			} else {
				keepFiles.add(file);
			}
		}
		
		return new ImmutablePair<>(
				new IndexFileList<>(dataDir, dataManager, unitIndexCache, keepFiles.freeze()),
				removeFiles.freeze());
	}
	
	/**
	 * Remove the oldest files until at least the given number of bytes
	 * has been freed.
	 */
	public ImmutablePair<IndexFileList<N, B, V, M>, List<File>> removeOldest(long sizeBytes, boolean preserveLast) {
		// A non-positive target frees nothing, and a lone file under preserveLast cannot be
		// removed.
		if (sizeBytes <= 0 || indexFileInfos.isEmpty() || preserveLast && indexFileInfos.size() == 1) {
			return new ImmutablePair<>(this, Collections.<File>emptyList());
		}
		
		ImmutableListBuilder<IndexFileInfo> keepFiles = new ImmutableListBuilder<>();
		ImmutableListBuilder<File> removeFiles = new ImmutableListBuilder<>();
		
		Iterator<IndexFileInfo> iter = indexFileInfos.iterator();
		while (iter.hasNext()) {
			IndexFileInfo fileInfo = iter.next();
			
			/* Don't delete the last file unless preserveLast is set to false. */
			if (sizeBytes > 0 && (iter.hasNext() || !preserveLast)) {
				File indexFile = fileInfo.getFile();
				File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
				
				// The data file's size counts toward the total, but only the index file goes into
				// the returned list.
				sizeBytes -= indexFile.length() + dataFile.length();
				
				removeFiles.add(indexFile);
			} else {
				keepFiles.add(fileInfo);
			}
		}
		
		return new ImmutablePair<>(
				new IndexFileList<>(dataDir, dataManager, unitIndexCache, keepFiles.freeze()),
				removeFiles.freeze());
	}
	
	public List<IndexFileInfo> getIndexFileInfos() {
		return indexFileInfos;
	}
	
	/**
	 * A view over the immutable info list rather than a copy, so it never changes.
	 */
	public List<File> getFiles() {
		return new AbstractList<File>() {
			@Override
			public File get(int index) {
				return indexFileInfos.get(index).getFile();
			}
			
			@Override
			public int size() {
				return indexFileInfos.size();
			}
		};
	}
	
	/**
	 * Call this method to select a sub list of index files whose index
	 * file ID is greater than or equal to the provided index file ID.
	 */
	public IndexFileList<N, B, V, M> subListByIndexFileId(int indexFileId) {
		if (indexFileInfos.isEmpty()) {
			return this;
		}
		
		/* Determine the index of the first matching index file. */
		int searchResult = EpicCommonUtils.leftEndpointAndBinarySearch(
				indexFileInfos,
				new IndexFileIdWrapperImpl(indexFileId),
				new IndexFileIdComparator());
		/*
		 * The result has two cases:
		 * 
		 * searchResult >= 0: This is the index of an exact match.
		 * searchResult < 0: No exact match.  -searchResult - 1
		 * gives the index of the next value.
		 */
		int fromIndex = (searchResult >= 0) ? searchResult : -searchResult - 1;
		return new IndexFileList<>(dataDir, dataManager, unitIndexCache, indexFileInfos.subList(fromIndex, indexFileInfos.size()));
	}
	
	public IndexFileList<N, B, V, M> subListBySegmentId(long startSegmentId) {
		// Long.MAX_VALUE as the end leaves the range open to the right.
		return subListBySegmentId(startSegmentId, Long.MAX_VALUE);
	}
	
	/**
	 * Call this method to select a subset of files that might have
	 * segments within the provided segment id range.
	 */
	public IndexFileList<N, B, V, M> subListBySegmentId(long startSegmentId, long endSegmentId) {
		int searchResult;
		int fromIndex;
		int indexFileInfoCount;
		
		if (indexFileInfos.isEmpty()) {
			return this;
		}
		
		/*
		 * No condition can be true if the start segment ID is inclusive
		 * of or exceeds the end segment ID.
		 */
		if (startSegmentId >= endSegmentId) {
			return new IndexFileList<>(dataDir, dataManager, unitIndexCache, CollectionUtils.<IndexFileInfo>emptyImmutableList());
		}
		
		indexFileInfoCount = indexFileInfos.size();
		
		/* Determine the index of the first matching index file. */
		searchResult = EpicCommonUtils.leftEndpointAndBinarySearch(
				indexFileInfos,
				new StartSegmentIdWrapperImpl(startSegmentId),
				new StartSegmentIdComparator());
		/*
		 * We are looking for a segment ID range that either contains
		 * the segment id or is after the segment id.  The result has
		 * two cases:
		 * 
		 * searchResult >= 0: This is the index of an exact match.
		 * searchResult < 0: The segment ID range is misaligned or
		 * its range falls after the min segment ID.  -searchResult - 1
		 * gives the index of the next value.
		 */
		fromIndex = (searchResult >= 0) ? searchResult : -searchResult - 1;
		/*
		 * Without an exact match, include the preceding file if its
		 * segment ID range contains the start segment id.
		 */
		if (searchResult < 0 && fromIndex > 0 && indexFileInfos.get(fromIndex - 1).getSegmentIdRange().contains(startSegmentId)) {
			--fromIndex;
		}
		// The start lies past every file, so nothing can match.
		if (fromIndex >= indexFileInfoCount) {
			return new IndexFileList<>(dataDir, dataManager, unitIndexCache, CollectionUtils.<IndexFileInfo>emptyImmutableList());
		}
		
		/* Determine the index past the last matching data file. */
		searchResult = EpicCommonUtils.rightEndpointAndBinarySearch(
				indexFileInfos,
				new EndSegmentIdWrapperImpl(endSegmentId),
				new EndSegmentIdComparator());
		/*
		 * We are looking for a segment ID range that either contains or
		 * excludes the end segment id.  The result has two cases:
		 * 
		 * searchResult >= 0: This is the index of an exact segment end ID
		 * match.
		 * searchResult < 0: The segment ID range is misaligned or its range
		 * falls before the end segment ID.  -searchResult - 1 gives the index
		 * of the first file ending after the end segment ID, which is
		 * included if it starts before the end segment ID.
		 */
		int toIndex = (searchResult >= 0) ? searchResult + 1 : -searchResult - 1;
		if (searchResult < 0 && toIndex < indexFileInfoCount && indexFileInfos.get(toIndex).getStartSegmentId() < endSegmentId) {
			++toIndex;
		}
		if (fromIndex >= toIndex) {
			return new IndexFileList<>(dataDir, dataManager, unitIndexCache, CollectionUtils.<IndexFileInfo>emptyImmutableList());
		}
		
		return new IndexFileList<>(dataDir, dataManager, unitIndexCache, indexFileInfos.subList(fromIndex, toIndex));
	}

	/**
	 * Call this method to select a subset of files that might have a
	 * timestamp within the provided time range.
	 */
	public IndexFileList<N, B, V, M> subListByTime(long startTimeMillis, long endTimeMillis) {
		int searchResult;
		int startIndex, endIndex;
		int indexFileInfoCount;
		
		if (indexFileInfos.isEmpty()) {
			return this;
		}
		
		indexFileInfoCount = indexFileInfos.size();
		// Each overlap test below is against this range, not against the bare endpoints.
		LongRange timeRange = EpicStoreUtils.createTimeRange(startTimeMillis, endTimeMillis);
		
		/* Determine the index of the first matching index file. */
		searchResult = EpicCommonUtils.leftEndpointAndBinarySearch(
				indexFileInfos,
				new StartTimeWrapperImpl(startTimeMillis),
				new StartTimeComparator());
		/*
		 * The result has two cases:
		 * 
		 * searchResult >= 0: This is the index of an exact start time match.
		 * searchResult < 0: No exact match.  -searchResult - 1
		 * gives the index of the next value.
		 */
		startIndex = (searchResult >= 0) ? searchResult : -searchResult - 1;
		/*
		 * Check if we are before or between an interval.  In order to
		 * determine this, try to check if either the interval we are
		 * at or the interval before our point contains the time range.
		 */
		if (startIndex == indexFileInfoCount || !indexFileInfos.get(startIndex).getTimeRange().overlaps(timeRange)) {
			if (startIndex <= 0 || !indexFileInfos.get(startIndex - 1).getTimeRange().overlaps(timeRange)) {
				return new IndexFileList<>(dataDir, dataManager, unitIndexCache, CollectionUtils.<IndexFileInfo>emptyImmutableList());
			} else {
				--startIndex;
			}
		}
		
		/*
		 * There might be more than one file that matches the same time
		 * range and might be included in the predecessor, so we search
		 * for the earliest predecessor with a matching time range.
		 */
		while (startIndex > 0 && indexFileInfos.get(startIndex - 1).getTimeRange().overlaps(timeRange)) {
			--startIndex;
		}
		
		STOP_SEARCH_END_INDEX: {
			/* Determine the index past the last matching data file. */
			/*
			 * The end time is exclusive, so search for the last included
			 * time unless that would underflow.
			 */
			endTimeMillis = (endTimeMillis > Long.MIN_VALUE) ? endTimeMillis - 1 : endTimeMillis;
			searchResult = EpicCommonUtils.rightEndpointAndBinarySearch(
					indexFileInfos,
					new EndTimeWrapperImpl(endTimeMillis),
					new EndTimeComparator());
			/*
			 * Check if either the interval we are at or the interval
			 * before it overlaps the time range.
			 */
			endIndex = (searchResult >= 0) ? searchResult : -searchResult - 1;
			if (endIndex == indexFileInfoCount || !indexFileInfos.get(endIndex).getTimeRange().overlaps(timeRange)) {
				if (endIndex <= 0 || !indexFileInfos.get(endIndex - 1).getTimeRange().overlaps(timeRange)) {
					// The start side already found an overlapping file, so an empty end side is
					// unexpected. An empty list is returned rather than a partial one.
					LOGGER.warn("expected range overlap but found none");
					return new IndexFileList<>(dataDir, dataManager, unitIndexCache, CollectionUtils.<IndexFileInfo>emptyImmutableList());
				} else {
					/* The preceding interval overlaps; the loop below moves past it. */
					--endIndex;
					break STOP_SEARCH_END_INDEX;
				}
			}
			
			/* Increment past the current interval end index. */
			++endIndex;
		}
		
		/*
		 * Need to find the index past the last interval that matches
		 * the time range in the right direction.
		 */
		while (endIndex < indexFileInfoCount && indexFileInfos.get(endIndex).getTimeRange().overlaps(timeRange)) {
			++endIndex;
		}
		
		return new IndexFileList<>(dataDir, dataManager, unitIndexCache, indexFileInfos.subList(startIndex, endIndex));
	}
	
	public Iterator<Unit<N, B, V, M>> iterator(final boolean reverse, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
		return new AbstractIterator<Unit<N, B, V, M>>() {
			// Each call gets its own cursor, so iterators from iterable() are independent.
			private final Iterator<IndexFileInfo> fileIter = reverse ?
					CollectionUtils.reverseIterator(indexFileInfos) : indexFileInfos.iterator();
			
			@Override
			protected ImmutableSingleton<Unit<N, B, V, M>> fetchNext() {
				while (fileIter.hasNext()) {
					IndexFileInfo fileInfo = fileIter.next();
					
					/*
					 * Check that segment can contain timestamps within the
					 * time range.
					 */
					if (timeFilter != null && !timeFilter.accept(fileInfo.getStartTime(), fileInfo.getEndTime() + 1)) {
						continue;
					}
					
					/*
					 * Just continue searching for data if this unit cannot
					 * be parsed.
					 */
					File file = fileInfo.getFile();
					try {
						return new ImmutableSingleton<>(
								new UnitImpl<>(dataManager, unitIndexCache.get(file, queryTracer), dataDir));
					} catch (FileNotFoundException | NoSuchFileException e) {
						continue;
					} catch (Exception e) {
						LOGGER.warn("failed to read index file: " + file, e);
						continue;
					}
				}
				
				// Reached only when every remaining file was filtered out or unreadable.
				return null;
			}
		};
	}
	
	public Iterable<Unit<N, B, V, M>> iterable(final boolean reverse, final TimeFilter timeFilter, final EpicQueryTracer queryTracer) {
		return new Iterable<Unit<N, B, V, M>>() {
			@Override
			public Iterator<Unit<N, B, V, M>> iterator() {
				return IndexFileList.this.iterator(reverse, timeFilter, queryTracer);
			}
		};
	}
	
	/**
	 * Gets the first segment ID in the list.
	 */
	public Long getStartSegmentId() {
		// These four getters return null for an empty list. The first and last files give the
		// bounds because the list is ordered.
		return indexFileInfos.isEmpty() ? null : indexFileInfos.get(0).getSegmentIdRange().getLeft();
	}
	
	/**
	 * Gets the last segment ID in the list.
	 */
	public Long getEndSegmentId() {
		return indexFileInfos.isEmpty() ? null : indexFileInfos.get(indexFileInfos.size() - 1).getSegmentIdRange().getRight();
	}
	
	/**
	 * Gets the start time in the list.
	 */
	public Long getStartTime() {
		return indexFileInfos.isEmpty() ? null : indexFileInfos.get(0).getTimeRange().getLeft();
	}
	
	/**
	 * Gets the end time in the list.
	 */
	public Long getEndTime() {
		return indexFileInfos.isEmpty() ? null : indexFileInfos.get(indexFileInfos.size() - 1).getTimeRange().getRight();
	}
	
	//
	// ----------------------------------------------------------------------
	//
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof IndexFileList)) {
			return false;
		}
		
		IndexFileList<?, ?, ?, ?> ifl = (IndexFileList<?, ?, ?, ?>)o;
		// Lists are equal only when they share the same cache instance and have equal infos.
		// dataDir and dataManager are not compared.
		return unitIndexCache == ifl.unitIndexCache && indexFileInfos.equals(ifl.indexFileInfos);
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals. It uses the same two fields.
		return unitIndexCache.hashCode() ^ indexFileInfos.hashCode();
	}
	
	@Override
	public String toString() {
		return indexFileInfos.toString();
	}
	
	//
	// ----------------------------------------------------------------------
	// Input wrapper interfaces
	// ----------------------------------------------------------------------
	//
	
	private interface IndexFileIdWrapper {
		int getIndexFileId();
	}
	
	private interface StartSegmentIdWrapper {
		long getStartSegmentId();
	}
	
	private interface EndSegmentIdWrapper {
		long getEndSegmentId();
	}
	
	private interface StartTimeWrapper {
		long getStartTime();
	}
	
	private interface EndTimeWrapper {
		long getEndTime();
	}
	
	//
	// ----------------------------------------------------------------------
	// Input wrapper implementations
	// ----------------------------------------------------------------------
	//
	
	private static final class IndexFileIdWrapperImpl implements IndexFileIdWrapper {
		private final int indexFileId;
		
		public IndexFileIdWrapperImpl(int indexFileId) {
			this.indexFileId = indexFileId;
		}
		
		@Override
		public int getIndexFileId() {
			return indexFileId;
		}
	}
	
	private static final class StartSegmentIdWrapperImpl implements StartSegmentIdWrapper {
		private final long startSegmentId;
		
		public StartSegmentIdWrapperImpl(long startSegmentId) {
			this.startSegmentId = startSegmentId;
		}
		
		@Override
		public long getStartSegmentId() {
			return startSegmentId;
		}
	}
	
	private static final class EndSegmentIdWrapperImpl implements EndSegmentIdWrapper {
		private final long endSegmentId;
		
		public EndSegmentIdWrapperImpl(long endSegmentId) {
			this.endSegmentId = endSegmentId;
		}
		
		@Override
		public long getEndSegmentId() {
			return endSegmentId;
		}
	}
	
	private static final class StartTimeWrapperImpl implements StartTimeWrapper {
		private final long startTime;
		
		public StartTimeWrapperImpl(long startTime) {
			this.startTime = startTime;
		}
		
		@Override
		public long getStartTime() {
			return startTime;
		}
	}
	
	private static final class EndTimeWrapperImpl implements EndTimeWrapper {
		private final long endTime;
		
		public EndTimeWrapperImpl(long endTime) {
			this.endTime = endTime;
		}
		
		@Override
		public long getEndTime() {
			return endTime;
		}
	}
	
	//
	// ----------------------------------------------------------------------
	// Comparator classes
	// ----------------------------------------------------------------------
	//
	
	private static final class IndexFileIdComparator implements Comparator<IndexFileIdWrapper> {
		@Override
		public int compare(IndexFileIdWrapper o1, IndexFileIdWrapper o2) {
			return Integer.compare(o1.getIndexFileId(), o2.getIndexFileId());
		}
	}
	
	private static class StartSegmentIdComparator implements Comparator<StartSegmentIdWrapper> {
		@Override
		public int compare(StartSegmentIdWrapper r1, StartSegmentIdWrapper r2) {
			return Long.compare(r1.getStartSegmentId(), r2.getStartSegmentId());
		}
	}
	
	private static class EndSegmentIdComparator implements Comparator<EndSegmentIdWrapper> {
		@Override
		public int compare(EndSegmentIdWrapper r1, EndSegmentIdWrapper r2) {
			return Long.compare(r1.getEndSegmentId(), r2.getEndSegmentId());
		}
	}

	private static class StartTimeComparator implements Comparator<StartTimeWrapper> {
		@Override
		public int compare(StartTimeWrapper r1, StartTimeWrapper r2) {
			return Long.compare(r1.getStartTime(), r2.getStartTime());
		}
	}
	
	private static class EndTimeComparator implements Comparator<EndTimeWrapper> {
		@Override
		public int compare(EndTimeWrapper r1, EndTimeWrapper r2) {
			return Long.compare(r1.getEndTime(), r2.getEndTime());
		}
	}
	
	//
	// ----------------------------------------------------------------------
	//
	
	/**
	 * Meta information for index file.
	 */
	@Immutable
	public static final class IndexFileInfo
			implements IndexFileIdWrapper, StartSegmentIdWrapper, EndSegmentIdWrapper, StartTimeWrapper, EndTimeWrapper {
		private final File file;
		private final int indexFileId;
		private final LongRange segmentIdRange;
		private final LongRange timeRange;
		
		public IndexFileInfo(File file, int indexFileId, long startSegmentId, long endSegmentId, long startTimeMillis, long endTimeMillis) {
			// The segment id range is built through EpicStoreUtils, while the time range is built
			// directly as a LongRange.
			this(file, indexFileId, EpicStoreUtils.createSegmentIdRange(startSegmentId, endSegmentId), new LongRange(startTimeMillis, endTimeMillis));
		}
		
		public IndexFileInfo(File file, int indexFileId, LongRange segmentIdRange, LongRange timeRange) {
			if (file == null) {
				throw new IllegalArgumentException("file is null");
			}
			if (segmentIdRange == null) {
				throw new IllegalArgumentException("segmentIdRange is null");
			}
			if (timeRange == null) {
				throw new IllegalArgumentException("timeRange is null");
			}
			// The time range must be closed because removeBefore compares its right end
			// inclusively and the iterator adds 1 to it.
			if (timeRange.isleftOpen() || timeRange.isRightOpen()) {
				throw new IllegalArgumentException("time range must be closed");
			}
			
			this.file = file;
			this.indexFileId = indexFileId;
			this.segmentIdRange = segmentIdRange;
			this.timeRange = timeRange;
		}
		
		public File getFile() {
			return file;
		}
		
		@Override
		public int getIndexFileId() {
			return indexFileId;
		}
		
		public LongRange getSegmentIdRange() {
			return segmentIdRange;
		}
		
		@Override
		public long getStartSegmentId() {
			return segmentIdRange.getLeft();
		}
		
		@Override
		public long getEndSegmentId() {
			return segmentIdRange.getRight();
		}
		
		@Override
		public long getStartTime() {
			return timeRange.getLeft();
		}
		
		@Override
		public long getEndTime() {
			return timeRange.getRight();
		}
		
		public LongRange getTimeRange() {
			return timeRange;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof IndexFileInfo)) {
				return false;
			}
			
			IndexFileInfo ifi = (IndexFileInfo)o;
			return indexFileId == ifi.indexFileId
					&& Objects.equals(file, ifi.file)
					&& Objects.equals(segmentIdRange, ifi.segmentIdRange)
					&& Objects.equals(timeRange, ifi.timeRange);
		}
		
		@Override
		public int hashCode() {
			// Uses the same fields as equals, so equal infos have equal hashes.
			return indexFileId
					^ Objects.hashCode(file)
					^ Objects.hashCode(segmentIdRange)
					^ Objects.hashCode(timeRange);
		}
		
		@Override
		public String toString() {
			return String.format("%s %s", segmentIdRange, timeRange);
		}
	}
}
