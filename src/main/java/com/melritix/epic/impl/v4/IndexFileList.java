/*
 * Holds the index files of one store instance as an immutable sequence sorted by index file id, in
 * which segment id ranges and time ranges also ascend without overlapping. createIndexFileList and
 * appendIndexFile enforce this order, dropping and logging any entry that breaks it. Every other
 * operation returns a new list that is an ordered subset of the current entries, so the order
 * carries over without rechecking. Range lookups binary search the entries by comparing each entry
 * against a probe object that carries only the searched key. Iteration turns each file into a Unit
 * by loading its index through the shared UnitIndexCache, lazily, one file per step.
 */
package com.melritix.epic.impl.v4;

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
 * An immutable list of {@code IndexFileInfo}s, ordered by index file id, with non-overlapping and
 * ascending segment id and time ranges.
 */
@Immutable
final class IndexFileList<N, B, V, M> {
  private final static Logger LOGGER = LogManager.getLogger();
  private final String instanceName;
  private final File dataDir;   // data dir of the store instance
  /**
   * Passed to each Unit built during iteration and to derived lists; not consulted anywhere else
   * in this class.
   */
  private final DataManager<N, B, V, M> dataManager;
  /**
   * Shared by every list derived from this one; equals compares it by identity, so lists built
   * over different caches are never equal.
   */
  private final UnitIndexCache<N, B, M> unitIndexCache;
  /**
   * The binary searches in the subList methods and the first/last lookups in the getters all rely
   * on the ordering described above.
   */
  private final ImmutableList<IndexFileInfo> indexFileInfos;

  // private constructor used internally to create new instances
  private IndexFileList(
    String instanceName,
    File dataDir,
    DataManager<N, B, V, M> dataManager,
    UnitIndexCache<N, B, M> indexCache,
    ImmutableList<IndexFileInfo> indexFileInfos
  ) {
    // Only null checks are done here: each caller in this class passes the output of the
    // sanitizing loop, a checked append, an empty list or an ordered subset of a list that is
    // already valid, so the ordering holds without being rechecked.
    if (instanceName == null) {
      throw new IllegalArgumentException("instanceName is null");
    }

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

    this.instanceName = instanceName;
    this.dataDir = dataDir;
    this.dataManager = dataManager;
    this.unitIndexCache = indexCache;
    this.indexFileInfos = indexFileInfos;
  }

  // sanitizes the index file entries and readies the list for use
  public static <N, B, V, M> IndexFileList<N, B, V, M> createIndexFileList(
    String instanceName,
    File dataDir,
    DataManager<N, B, V, M> dataManager,
    UnitIndexCache<N, B, M> indexCache,
    List<IndexFileInfo> indexFileInfos
  ) {
    if (instanceName == null) {
      throw new IllegalArgumentException("instanceName is null");
    }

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

    // Sorting by id puts equal ids next to each other, which lets the duplicate check below look
    // only at adjacent entries.
    ImmutableListBuilder<IndexFileInfo> indexFileInfosBuilder = new ImmutableListBuilder<>(indexFileInfos);
    indexFileInfosBuilder.sort(new IndexFileIdComparator());
    Iterator<IndexFileInfo> iter = indexFileInfosBuilder.iterator();
    if (iter.hasNext()) {
      // lastFile always refers to the most recent entry that was kept, so a dropped entry never
      // becomes the reference; for ids 1, 2, 2, 3 the second 2 is dropped and 3 is compared
      // against the first 2.
      IndexFileInfo lastFile = iter.next();
      while (iter.hasNext()) {
        IndexFileInfo nextFile = iter.next();

        // After sorting, greater-than cannot occur, so this only fires for equal ids; the first of
        // them in sorted order wins.
        if (lastFile.getIndexFileId() >= nextFile.getIndexFileId()) {
          LOGGER.warn(String.format("[%s] ignoring index file with duplicate index file id", instanceName));
          iter.remove();
          continue;
        }

        LongRange lastSegmentIdRange = lastFile.getSegmentIdRange();
        LongRange nextSegmentIdRange = nextFile.getSegmentIdRange();

        // When segment ranges collide, the later entry is dropped and the earlier one kept, so
        // lower ids take precedence.
        if (lastSegmentIdRange.overlaps(nextSegmentIdRange) || lastSegmentIdRange.compareTo(nextSegmentIdRange) > 0) {
          LOGGER.warn(String.format(
            "[%s] ignoring index file with out-of-order or overlapping segment id range (%s >= %s)",
            instanceName,
            lastSegmentIdRange,
            nextSegmentIdRange));

          iter.remove();
          continue;
        }

        LongRange lastTimeRange = lastFile.getTimeRange();
        LongRange nextTimeRange = nextFile.getTimeRange();

        // Time ranges follow the same pattern but use overlapsInternal rather than overlaps; an
        // entry can fail here even though its id and segment range passed.
        if (lastTimeRange.overlapsInternal(nextTimeRange) || lastTimeRange.compareTo(nextTimeRange) > 0) {
          LOGGER.warn(String.format(
            "[%s] ignoring index file with out-of-order or overlapping time range",
            instanceName));

          iter.remove();
          continue;
        }

        // The reference advances only after all three checks pass.
        lastFile = nextFile;
      }
    }

    return new IndexFileList<>(
      instanceName,
      dataDir,
      dataManager,
      indexCache,
      indexFileInfosBuilder.freeze());
  }

  /**
   * Creates a new immutable list with the specified entry appended.
   */
  public IndexFileList<N, B, V, M> appendIndexFile(IndexFileInfo indexFileInfo) {
    if (indexFileInfo == null) {
      throw new IllegalArgumentException("indexFileInfo is null");
    }

    // An empty list accepts any entry; otherwise the new entry is checked only against the current
    // last entry, which by the ordering is enough to keep the whole list valid.
    if (!indexFileInfos.isEmpty()) {
      IndexFileInfo lastFile = indexFileInfos.get(indexFileInfos.size() - 1);

      if (indexFileInfo.getIndexFileId() <= lastFile.getIndexFileId()) {
        LOGGER.warn(String.format("[%s] ignoring index file with duplicate or out-of-order index file id", instanceName));
        // A rejected entry leaves the list unchanged: the same instance is returned and only a
        // warning records it.
        return this;
      }

      LongRange segmentIdRange = indexFileInfo.getSegmentIdRange();
      LongRange lastSegmentIdRange = lastFile.getSegmentIdRange();
      // Here the new entry is on the left of the comparison, so a result below zero means it would
      // sort before the last entry.
      if (segmentIdRange.overlaps(lastSegmentIdRange) || segmentIdRange.compareTo(lastSegmentIdRange) < 0) {
        LOGGER.warn(String.format("[%s] ignoring index with overlapping or out-of-order segment id range", instanceName));
        return this;
      }

      LongRange timeRange = indexFileInfo.getTimeRange();
      LongRange lastTimeRange = lastFile.getTimeRange();
      if (timeRange.overlapsInternal(lastTimeRange) || timeRange.compareTo(lastTimeRange) < 0) {
        LOGGER.warn(String.format("[%s] ignoring index with overlapping or out-of-order time range", instanceName));
        return this;
      }
    }

    // Inserting at index size() appends the entry at the end.
    return new IndexFileList<>(
      instanceName,
      dataDir,
      dataManager,
      unitIndexCache,
      CollectionUtils.immutableAdd(indexFileInfos, indexFileInfos.size(), indexFileInfo));
  }

  public boolean isEmpty() {
    return indexFileInfos.isEmpty();
  }

  /**
   * Removes the entries whose time range ends at or before the given time.
   *
   * @param timeMillis   Entries with an end time at or before this will be removed.
   * @param preserveLast Set to {@code true} to prevent the last file from being removed.
   * @return A pair where the first value is a new immutable list containing the retained values and
   * the second value is a list of immutable index file infos that were removed
   */
  public ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileInfo>> removeBefore(
    long timeMillis,
    boolean preserveLast
  ) {
    // Because end times ascend, if the first entry ends after timeMillis no later entry can
    // qualify, so the first entry alone decides whether anything is removed; a single entry with
    // preserveLast is also left alone.
    if (!indexFileInfos.isEmpty() && !(preserveLast && indexFileInfos.size() == 1)
      && indexFileInfos.get(0).getTimeRange().getRight() <= timeMillis) {
      // The loop visits every entry, keeping those that end after timeMillis and, with
      // preserveLast, always the final one. Example: end times 100, 200, 300 and timeMillis 200
      // remove the first two; timeMillis 300 with preserveLast removes the first two and keeps the
      // entry ending at 300.
      ImmutableListBuilder<IndexFileInfo> keepFiles = new ImmutableListBuilder<>();
      ImmutableListBuilder<IndexFileInfo> removeFiles = new ImmutableListBuilder<>();

      Iterator<IndexFileInfo> iter = indexFileInfos.iterator();
      while (iter.hasNext()) {
        IndexFileInfo file = iter.next();
        // !iter.hasNext() is true only for the last entry, which is how preserveLast singles it
        // out.
        if (file.getTimeRange().getRight() > timeMillis || (preserveLast && !iter.hasNext())) {
          keepFiles.add(file);
        } else {
          removeFiles.add(file);
        }
      }

      return new ImmutablePair<>(
        new IndexFileList<>(
          instanceName,
          dataDir,
          dataManager,
          unitIndexCache,
          keepFiles.freeze()),
        removeFiles.freeze()
      );
    } else {
      // Nothing to remove: the same instance comes back with an empty removed list.
      return new ImmutablePair<>(this, Collections.emptyList());
    }
  }

  // Removes whole files, oldest first, until at least the given number of bytes is freed.
  public ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileInfo>> removeOldest(
    long sizeBytes,
    boolean preserveLast
  ) {
    // A zero or negative size, an empty list, or a lone entry that must be preserved removes
    // nothing.
    if (sizeBytes > 0 && !indexFileInfos.isEmpty() && !(preserveLast && indexFileInfos.size() == 1)) {
      ImmutableListBuilder<IndexFileInfo> keepFiles = new ImmutableListBuilder<>();
      ImmutableListBuilder<IndexFileInfo> removeFiles = new ImmutableListBuilder<>();

      Iterator<IndexFileInfo> iter = indexFileInfos.iterator();
      while (iter.hasNext()) {
        IndexFileInfo fileInfo = iter.next();
        // Files are removed from the front until the running sizeBytes drops to zero or below, so
        // the bytes freed can exceed the request by up to one file pair. Example: sizeBytes 150
        // with pairs of 100 bytes each removes two files (150, then 50, then -50) and keeps the
        // rest.
        if (sizeBytes <= 0 || (preserveLast && !iter.hasNext())) {
          keepFiles.add(fileInfo);
        } else {
          File indexFile = fileInfo.getFile();
          File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
          // Counts both the index file and its matching data file; File.length returns 0 for a
          // file that does not exist, so a missing file frees nothing toward the target.
          sizeBytes -= indexFile.length() + dataFile.length();
          removeFiles.add(fileInfo);
        }
      }

      return new ImmutablePair<>(
        new IndexFileList<>(
          instanceName,
          dataDir,
          dataManager,
          unitIndexCache,
          keepFiles.freeze()),
        removeFiles.freeze());
    } else {
      return new ImmutablePair<>(this, Collections.emptyList());
    }
  }

  /**
   * Returns the backing immutable list itself.
   */
  public List<IndexFileInfo> getIndexFileInfos() {
    return indexFileInfos;
  }

  public List<File> getFiles() {
    // A read-only view built on each call that maps entries to their files by position instead of
    // copying them.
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

  public IndexFileList<N, B, V, M> subListByIndexFileId(int indexFileId) {
    if (indexFileInfos.isEmpty()) {
      return this;
    }

    // The probe carries only the id, which is enough because the comparator is typed on
    // IndexFileIdWrapper, implemented by both the probe and IndexFileInfo.
    int searchResult = EpicCommonUtils.leftEndpointAndBinarySearch(
      indexFileInfos,
      new IndexFileIdWrapperImpl(indexFileId),
      new IndexFileIdComparator());
    // A negative result is decoded as an insertion point, so fromIndex is the position of the id
    // if present or of the first larger id; every entry from there on is kept, and the result is
    // empty if the id is past all entries.
    int fromIndex = searchResult >= 0 ? searchResult : -searchResult - 1;

    return new IndexFileList<>(
      instanceName,
      dataDir,
      dataManager,
      unitIndexCache,
      indexFileInfos.subList(fromIndex, indexFileInfos.size()));
  }

  public IndexFileList<N, B, V, M> subListBySegmentId(long startSegmentId) {
    // Long.MAX_VALUE as the end keeps everything from the start id onward.
    return subListBySegmentId(startSegmentId, Long.MAX_VALUE);
  }

  public IndexFileList<N, B, V, M> subListBySegmentId(long startSegmentId, long endSegmentId) {
    if (indexFileInfos.isEmpty()) {
      return this;
    }

    // A start equal to or past the end yields an empty list, so the end bound acts as exclusive
    // here.
    if (startSegmentId >= endSegmentId) {
      return new IndexFileList<>(
        instanceName,
        dataDir,
        dataManager,
        unitIndexCache,
        CollectionUtils.emptyImmutableList());
    }

    int indexFileInfoCount = indexFileInfos.size();

    int startSearchResult = EpicCommonUtils.leftEndpointAndBinarySearch(
      indexFileInfos,
      new StartSegmentIdWrapperImpl(startSegmentId),
      new StartSegmentIdComparator());
    // fromIndex is the first entry whose start id is at least startSegmentId.
    int fromIndex = startSearchResult >= 0 ? startSearchResult : -startSearchResult - 1;
    // include the preceding file if its range contains the start segment id
    if (startSearchResult < 0 && fromIndex > 0
      && indexFileInfos.get(fromIndex - 1).getSegmentIdRange().contains(startSegmentId)) {

      fromIndex--;
    }

    // Happens when startSegmentId lies after the start of the last entry and outside its range.
    if (fromIndex >= indexFileInfoCount) {
      return new IndexFileList<>(
        instanceName,
        dataDir,
        dataManager,
        unitIndexCache,
        CollectionUtils.emptyImmutableList());
    }

    int endSearchResult = EpicCommonUtils.rightEndpointAndBinarySearch(
      indexFileInfos,
      new EndSegmentIdWrapperImpl(endSegmentId),
      new EndSegmentIdComparator());
    // A hit includes the matching entry; a miss points at the first entry ending after
    // endSegmentId, pulled in below if it starts before the end. Example: entries starting at 0,
    // 10, 20 and ending at 9, 19, 29, with ids 15 to 25: the start search misses at 2, the entry
    // at 1 contains 15 so fromIndex becomes 1; the end search misses at 2, that entry starts at
    // 20, below 25, so toIndex becomes 3, giving the last two entries.
    int toIndex = endSearchResult >= 0 ? endSearchResult + 1 : -endSearchResult - 1;
    // include the following file if it starts before the end segment id
    if (endSearchResult < 0 && toIndex < indexFileInfoCount
      && indexFileInfos.get(toIndex).getStartSegmentId() < endSegmentId) {

      toIndex++;
    }

    // Occurs when the requested range falls in a gap between two entries.
    if (fromIndex >= toIndex) {
      return new IndexFileList<>(
        instanceName,
        dataDir,
        dataManager,
        unitIndexCache,
        CollectionUtils.emptyImmutableList());
    }

    return new IndexFileList<>(
      instanceName,
      dataDir,
      dataManager,
      unitIndexCache,
      indexFileInfos.subList(fromIndex, toIndex));
  }

  public IndexFileList<N, B, V, M> subListByTime(long startTimeMillis, long endTimeMillis) {
    if (indexFileInfos.isEmpty()) {
      return this;
    }

    int indexFileInfoCount = indexFileInfos.size();

    // Every overlap test below checks entries against this query range.
    LongRange timeRange = EpicStoreUtils.createTimeRange(startTimeMillis, endTimeMillis);

    int startSearchResult = EpicCommonUtils.leftEndpointAndBinarySearch(
      indexFileInfos,
      new StartTimeWrapperImpl(startTimeMillis),
      new StartTimeComparator());
    // startIndex is the first entry starting at or after startTimeMillis; if it does not overlap
    // the query, the entry before it may still do so by starting earlier and reaching into the
    // query.
    int startIndex = startSearchResult >= 0 ? startSearchResult : -startSearchResult - 1;
    if (startIndex == indexFileInfoCount || !indexFileInfos.get(startIndex).getTimeRange().overlaps(timeRange)) {
      if (startIndex <= 0 || !indexFileInfos.get(startIndex - 1).getTimeRange().overlaps(timeRange)) {
        return new IndexFileList<>(
          instanceName,
          dataDir,
          dataManager,
          unitIndexCache,
          CollectionUtils.emptyImmutableList());
      }

      startIndex--;
    }

    // Walks back over earlier entries that still overlap, so the start does not depend on which
    // matching position the search reported.
    while (startIndex > 0 && indexFileInfos.get(startIndex - 1).getTimeRange().overlaps(timeRange)) {
      startIndex--;
    }

    // The search uses endTimeMillis - 1 against the closed end times; the guard keeps
    // Long.MIN_VALUE from wrapping to Long.MAX_VALUE.
    int endSearchResult = EpicCommonUtils.rightEndpointAndBinarySearch(
      indexFileInfos,
      new EndTimeWrapperImpl(endTimeMillis > Long.MIN_VALUE ? endTimeMillis - 1 : endTimeMillis),
      new EndTimeComparator());
    // endIndex is adjusted like startIndex, then made exclusive by the increment below and
    // extended over later overlapping entries. Example: entries [0,99], [100,199], [200,299] and
    // query 150 to 250: the start search misses at 2, that entry overlaps, and stepping back adds
    // the entry at 1; the end search for 249 misses at 2, which overlaps, so endIndex becomes 3
    // and the result is the last two entries.
    int endIndex = endSearchResult >= 0 ? endSearchResult : -endSearchResult - 1;
    if (endIndex == indexFileInfoCount || !indexFileInfos.get(endIndex).getTimeRange().overlaps(timeRange)) {
      if (endIndex <= 0 || !indexFileInfos.get(endIndex - 1).getTimeRange().overlaps(timeRange)) {
        // Reached when no overlapping entry lies at or just before the end position even though
        // the start search found one; the result is empty and a warning is logged.
        LOGGER.warn(String.format("[%s] expected range overlap but found none", instanceName));
        return new IndexFileList<>(
          instanceName,
          dataDir,
          dataManager,
          unitIndexCache,
          CollectionUtils.emptyImmutableList());
      }

      endIndex--;
    }

    endIndex++;
    while (endIndex < indexFileInfoCount && indexFileInfos.get(endIndex).getTimeRange().overlaps(timeRange)) {
      endIndex++;
    }

    return new IndexFileList<>(
      instanceName,
      dataDir,
      dataManager,
      unitIndexCache,
      indexFileInfos.subList(startIndex, endIndex));
  }

  /**
   * Files are visited lazily, in list order or reversed, and each accepted file's index is
   * requested from unitIndexCache only when the iterator advances to it.
   */
  public Iterator<Unit<N, B, V, M>> iterator(
    final boolean reverse,
    final TimeFilter timeFilter,
    final EpicQueryTracer queryTracer
  ) {
    return new AbstractIterator<Unit<N, B, V, M>>() {
      private final Iterator<IndexFileInfo> fileIter = reverse ?
        CollectionUtils.reverseIterator(indexFileInfos) :
        indexFileInfos.iterator();

      @Override
      protected ImmutableSingleton<Unit<N, B, V, M>> fetchNext() {
        // Loops until some file yields a Unit; filtered, missing and unreadable files are skipped
        // rather than ending iteration.
        while (fileIter.hasNext()) {
          IndexFileInfo fileInfo = fileIter.next();
          // The closed end time is passed as end + 1, so the filter receives an exclusive end
          // bound; a null filter accepts every file.
          if (timeFilter != null && !timeFilter.accept(fileInfo.getStartTime(), fileInfo.getEndTime() + 1)) {
            continue;
          }

          File file = fileInfo.getFile();
          try {
            // A new Unit is created on every visit, wrapping the index obtained from
            // unitIndexCache for this file.
            return new ImmutableSingleton<>(
              new UnitImpl<>(
                instanceName,
                dataManager,
                unitIndexCache.get(file, queryTracer),
                dataDir));
          } catch (FileNotFoundException | NoSuchFileException e) {
            // could not find backing file, skip it
          } catch (Exception e) {
            // Any other failure is logged with its cause and the file is skipped, so one bad file
            // does not stop the scan.
            LOGGER.warn(
              String.format("[%s] failed to read index file: %s", instanceName, file), e);
          }
        }

        // Reached only after every remaining file has been consumed; null, unlike a singleton,
        // marks the end here.
        return null;
      }
    };
  }

  public Iterable<Unit<N, B, V, M>> iterable(
    final boolean reverse,
    final TimeFilter timeFilter,
    final EpicQueryTracer queryTracer) {
    // Each call to iterator() on the returned Iterable starts a new scan with the same arguments,
    // so it can be iterated more than once.
    return () -> iterator(reverse, timeFilter, queryTracer);
  }

  /**
   * These getters return null for an empty list, hence the boxed Long; otherwise start values come
   * from the first entry and end values from the last, relying on the ascending order.
   */
  public Long getStartSegmentId() {
    if (indexFileInfos.isEmpty()) {
      return null;
    }
    return indexFileInfos.get(0).getSegmentIdRange().getLeft();
  }

  public Long getEndSegmentId() {
    if (indexFileInfos.isEmpty()) {
      return null;
    }
    return indexFileInfos.get(indexFileInfos.size() - 1).getSegmentIdRange().getRight();
  }

  public Long getStartTime() {
    if (indexFileInfos.isEmpty()) {
      return null;
    }
    return indexFileInfos.get(0).getTimeRange().getLeft();
  }

  public Long getEndTime() {
    if (indexFileInfos.isEmpty()) {
      return null;
    }
    return indexFileInfos.get(indexFileInfos.size() - 1).getTimeRange().getRight();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof IndexFileList)) {
      return false;
    }

    IndexFileList<?, ?, ?, ?> ifl = (IndexFileList<?, ?, ?, ?>) o;

    // instanceName, dataDir and dataManager take no part in equality, and hashCode uses the same
    // two fields as this comparison.
    return unitIndexCache == ifl.unitIndexCache && indexFileInfos.equals(ifl.indexFileInfos);
  }

  @Override
  public int hashCode() {
    return unitIndexCache.hashCode() ^ indexFileInfos.hashCode();
  }

  @Override
  public String toString() {
    return indexFileInfos.toString();
  }

  /**
   * Describes one index file by its path, id, segment id range and closed time range. It
   * implements every wrapper interface so the list's comparators can compare entries directly with
   * the key-only probes used in the binary searches.
   */
  @Immutable
  public static final class IndexFileInfo implements
    IndexFileIdWrapper,
    StartSegmentIdWrapper,
    EndSegmentIdWrapper,
    StartTimeWrapper,
    EndTimeWrapper {

    private final File file;
    private final int indexFileId;
    private final LongRange segmentIdRange;
    private final LongRange timeRange; // closed interval

    public IndexFileInfo(
      File file,
      int indexFileId,
      long startSegmentId,
      long endSegmentId,
      long startTimeMillis,
      long endTimeMillis
    ) {
      // Time bounds become a LongRange through its two-argument constructor, which the constructor
      // below then requires to be closed on both ends; segment bounds go through
      // createSegmentIdRange instead.
      this(file,
        indexFileId,
        EpicStoreUtils.createSegmentIdRange(startSegmentId, endSegmentId),
        new LongRange(startTimeMillis, endTimeMillis));
    }

    public IndexFileInfo(
      File file,
      int indexFileId,
      LongRange segmentIdRange,
      LongRange timeRange
    ) {
      if (file == null) {
        throw new IllegalArgumentException("file is null");
      }

      if (segmentIdRange == null) {
        throw new IllegalArgumentException("segmentIdRange is null");
      }

      if (timeRange == null) {
        throw new IllegalArgumentException("timeRange is null");
      }

      // A closed time range makes getEndTime the last covered millisecond; the list's iterator
      // relies on this when it adds one to form an exclusive end.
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

      IndexFileInfo ifi = (IndexFileInfo) o;
      // All four fields take part, so two entries for the same file with different ranges are
      // unequal.
      return indexFileId == ifi.indexFileId
        && Objects.equals(file, ifi.file)
        && Objects.equals(segmentIdRange, ifi.segmentIdRange)
        && Objects.equals(timeRange, ifi.timeRange);
    }

    @Override
    public int hashCode() {
      return indexFileId
        ^ Objects.hashCode(file)
        ^ Objects.hashCode(segmentIdRange)
        ^ Objects.hashCode(timeRange);
    }

    @Override
    public String toString() {
      // Prints only the two ranges; file and id are left out.
      return String.format("%s %s", segmentIdRange, timeRange);
    }
  }


  /**
   * Each wrapper interface exposes a single sort key, letting one comparator order both real
   * entries and key-only probes.
   */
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


  /**
   * This and the following Impl classes are key-only probes, built just to pass a search key into
   * a binary search.
   */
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


  /**
   * Each comparator orders by one key; all of them agree with the list's order because ids,
   * segment ranges and time ranges ascend together, which is why one sorted list serves every
   * search.
   */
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
}
