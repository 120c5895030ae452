/*
 * Static helpers for an epic store: reading whole files, file headers and checksum-verified
 * segments; scanning a store directory and turning its files into one writer plus readers through
 * version handlers; and combining resource iterators. Band segment streams from several sources
 * are merged into one time-ordered stream in which earlier sources win overlaps, and query result
 * iterators are either fused through a QueryFuser or consumed one after another. Further helpers
 * interpolate counts over time ranges, short-circuit binary searches at the list ends, and
 * register monitoring beans under unique JMX instance names. Mutable shared state in these methods
 * is limited to the set of JMX names already handed out, which is guarded by its own lock.
 */
package com.melritix.epic.impl.common;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.ResourceIteratorAdapter;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.io.FileFilters;
import com.melritix.commons.io.SeekableByteChannelInputStream;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.management.JmxDomain;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.NotFusableException;
import com.melritix.epic.Path;
import com.melritix.epic.QueryFuser;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.monitor.EpicTaskProfiler;
import com.melritix.epic.impl.monitor.EpicTaskTracer;
import com.melritix.epic.impl.monitor.Monitors;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.SuspendedException;
import com.melritix.epic.impl.util.UnitBandCacheGroup;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class EpicCommonUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Name of the store directory's lock file; createReaders skips it both when checking that every
   * file is claimed by a handler and when re-offering files to the writer's handler.
   */
  private static final String LOCK_FILE_NAME = "lock";

  private static final String JMX_DOMAIN_NAME = "com.melritix.epic";
  /**
   * Instance names already claimed through createJmxDomain, so two stores given the same name get
   * distinct JMX names; all access is synchronized on the set itself.
   */
  private static final Set<String> USED_JMX_INSTANCE_NAMES = new HashSet<>();

  private EpicCommonUtils() {}

  /**
   * File.listFiles returns null when dir is not a directory or cannot be read, and that case
   * becomes an empty list here. Otherwise the result is a fixed-size view over the array, so add
   * or remove would throw.
   */
  public static List<File> getFiles(File dir) {

    if (dir == null)
      throw new IllegalArgumentException("dir is null");

    File[] files = dir.listFiles();

    return files != null ? Arrays.asList(files) : Collections.emptyList();
  }

  /**
   * Same as getFiles(File), but keeps only the children accepted by fileFilter.
   */
  public static List<File> getFiles(File dir, FileFilter fileFilter) {

    if (dir == null)
      throw new IllegalArgumentException("dir is null");

    if (fileFilter == null)
      throw new IllegalArgumentException("fileFilter is null");

    File[] files = dir.listFiles(fileFilter);

    return files != null ? Arrays.asList(files) : Collections.emptyList();
  }

  public static ImmutableByteBuffer readFile(File file) throws IOException {
    return ByteBufferUtils.toImmutableByteBuffer(file);
  }

  /**
   * Reads the first length bytes of file through a stream that is closed again before returning.
   */
  public static ImmutableByteBuffer readFileHeader(File file, int length) throws IOException {
    try (InputStream in = new SeekableByteChannelInputStream(file)) {
      return ByteBufferUtils.toImmutableByteBuffer(in, length);
    }
  }

  /**
   * Opens a read channel, moves it to offset, and reads length bytes from that point. The channel
   * is closed by the outer try even if the inner stream fails.
   */
  public static ImmutableByteBuffer readFileSegment(File file, int offset, int length) throws IOException {
    try (SeekableByteChannel fileIn = Files.newByteChannel(file.toPath(), StandardOpenOption.READ)) {

      fileIn.position(offset);

      try (InputStream in = new SeekableByteChannelInputStream(fileIn, true)) {
        return ByteBufferUtils.toImmutableByteBuffer(in, length);
      }
    }
  }

  /**
   * Reads a segment of length bytes at offset whose last Long.BYTES bytes hold a stored checksum
   * of the bytes before them. For length 24, the first 16 bytes are fed through the checksum and
   * returned, and the next 8 are read as the expected value. A mismatch throws IOException.
   * checksumFactory supplies a fresh Checksum on every call.
   */
  public static ImmutableByteBuffer readCheckedFileSegment(File file, int offset, int length, Supplier<Checksum> checksumFactory) throws IOException {

    // Fewer than 8 bytes could not even hold the trailing checksum.
    if (length < Long.BYTES)
      throw new IOException("requested read length is not large enough to include the required checksum; was: " + length);

    try (SeekableByteChannel fileIn = Files.newByteChannel(file.toPath(), StandardOpenOption.READ)) {

      fileIn.position(offset);

      try (InputStream in = new SeekableByteChannelInputStream(fileIn, true)) {
        Checksum checksum = checksumFactory.get();

        try (
          CheckedInputStream xin = new CheckedInputStream(in, checksum);
          DataInputStream din = new DataInputStream(xin)) {

          ImmutableByteBuffer segment = ByteBufferUtils.toImmutableByteBuffer((InputStream) din, length - Long.BYTES);

          // The value is captured before readLong, because readLong also pulls the stored checksum
          // bytes through the CheckedInputStream and would change the running value.
          long actualChecksum = checksum.getValue();
          long expectedChecksum = din.readLong();

          if (expectedChecksum != actualChecksum)
            throw new IOException(String.format("invalid checksum; expected %s but was %s", expectedChecksum, actualChecksum));

          return segment;
        }
      }
    }
  }

  /**
   * Returns true as soon as any handler built for dataMagicNumber accepts any file in dir. An
   * empty or unreadable dir, or one in which no file is accepted, gives false.
   */
  public static boolean isStoreDir(File dir, EpicVersionDesc versions, int dataMagicNumber) {

    if (dir == null)
      throw new IllegalArgumentException("dir is null");

    if (versions == null)
      throw new IllegalArgumentException("versions is null");

    List<EpicVersionHandler> handlers = versions.createHandlers(dataMagicNumber);

    for (File file : getFiles(dir, FileFilters.isFileFilter())) {
      for (EpicVersionHandler handler : handlers) {
        if (handler.accept(file))
          return true;
      }
    }

    return false;
  }

  /**
   * Builds the readers for a store directory. Every file except the lock file is first offered to
   * every handler. A file claimed by two handlers aborts with EpicStoreException, while an
   * unclaimed file is only logged. In read-only mode, each handler may supply a reader. Otherwise
   * handler 0 supplies the writer, which is placed at index 0, and the remaining handlers supply
   * readers. If creating any of them fails, the readers built so far are closed before the
   * exception propagates.
   */
  public static <N, B, V, M> ImmutableList<EpicVersionReader<N, B, V, M>> createReaders(
    String instanceName,
    DataManager<N, B, V, M> dataManager,
    EpicStoreConfig epicStoreConfig,
    EpicVersionDesc versions,
    boolean readOnly,
    EpicCustomizer<N, B, V, M> customizer,
    MetaIndexCacheGroup metaIndexCacheGroup,
    IndexCacheGroup indexCacheGroup,
    UnitBandCacheGroup unitBandCacheGroup) throws EpicStoreException {

    if (dataManager == null)
      throw new IllegalArgumentException("dataManager is null");

    if (epicStoreConfig == null)
      throw new IllegalArgumentException("epicStoreConfig is null");

    if (versions == null)
      throw new IllegalArgumentException("versions is null");

    if (indexCacheGroup == null)
      throw new IllegalArgumentException("indexCacheGroup is null");

    if (unitBandCacheGroup == null)
      throw new IllegalArgumentException("unitBandCacheGroup is null");

    // Handler order matters: in writable mode the first handler becomes the writer.
    List<EpicVersionHandler> handlers = versions.createHandlers(dataManager.getDataMagicNumber());

    // accept all valid epic store files

    for (File file : getFiles(epicStoreConfig.getStoreDir(), FileFilters.isFileFilter())) {

      if (file.getName().equals(LOCK_FILE_NAME))
        continue;

      boolean accepted = false;

      for (EpicVersionHandler handler : handlers) {
        if (handler.accept(file)) {

          if (accepted) // a file should only be accepted once
            throw new EpicStoreException("conflicted file version resolution: " + file);

          accepted = true;
        }
      }

      if (!accepted)
        LOGGER.info(String.format("[%s] ignoring unrecognized file: %s", instanceName, file));
    }

    ImmutableListBuilder<EpicVersionReader<N, B, V, M>> readers = new ImmutableListBuilder<>();

    try {

      if (readOnly) {

        for (EpicVersionHandler handler : handlers) {
          EpicVersionReader<N, B, V, M> reader = handler.createReader(instanceName, dataManager, epicStoreConfig, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup, customizer, readOnly);

          // A null reader from a handler is simply left out of the result.
          if (reader != null)
            readers.add(reader);
        }

      } else {

        // Set when any non-writer handler reports a recovery file. In that case every store file
        // is offered again to the writer's handler below.
        boolean hasRecoveryFile = false;

        // Starts at 1 because handler 0 is reserved for the writer.
        for (int i = 1; i < handlers.size(); ++i) {
          EpicVersionHandler handler = handlers.get(i);
          hasRecoveryFile |= handler.hasRecoveryFile();

          EpicVersionReader<N, B, V, M> reader = handler.createReader(instanceName, dataManager, epicStoreConfig, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup, customizer, readOnly);

          if (reader != null)
            readers.add(reader);
        }

        if (!handlers.isEmpty()) {
          EpicVersionHandler handler = handlers.get(0);

          // Files are re-offered only after every other handler has been asked about recovery
          // files and has built its reader. The return value of accept is ignored here.
          if (hasRecoveryFile) {
            for (File file : getFiles(epicStoreConfig.getStoreDir(), FileFilters.isFileFilter())) {
              if (!file.getName().equals(LOCK_FILE_NAME))
                handler.accept(file);
            }
          }

          // Inserted at index 0 so the writer precedes every reader in the returned list.
          readers.add(0, handler.createWriter(instanceName, dataManager, epicStoreConfig, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup, customizer));
        }
      }

      return readers.freeze();

    } catch (Exception e) {
      // The writer is added last, so if creating it fails, every reader already built is still
      // closed here. Exceptions from the acceptance loop above happen before anything is opened.
      for (EpicVersionReader<N, B, V, M> reader : readers) {
        EpicCommonUtils.tryClose(instanceName, reader);
      }

      // Rethrows the original exception. Because e is never reassigned, Java only requires the
      // checked exceptions the try block can actually throw to be declared.
      throw e;
    }
  }

  /**
   * Closes reader and logs a failure instead of propagating it, so one failing close cannot stop a
   * cleanup loop. A null reader is ignored.
   */
  public static void tryClose(String instanceName, EpicVersionReader<?, ?, ?, ?> reader) {

    if (instanceName == null)
      throw new IllegalArgumentException("instanceName is null");

    if (reader == null)
      return;

    try {
      reader.close();

    } catch (Exception e) {
      LOGGER.warn(String.format("[%s] failed to close reader", instanceName), e);
    }
  }

  /**
   * Merges several band-segment streams, each expected in time order (newest first when reverse),
   * into one stream. Each step emits the head segment whose range comes first. When heads overlap,
   * the one from the earlier list position normally wins, and the overlapped later segment is
   * passed over. Segments that start more than one unit before the end of the last emitted range
   * are skipped.
   */
  public static <N, B, V, M> ResourceIterator<BandSegment<N, B, V, M>> mergeBandSegments(
    String instanceName,
    List<ResourceIterator<BandSegment<N, B, V, M>>> bandSegmentIterators,
    boolean reverse) {

    if (instanceName == null)
      throw new IllegalArgumentException("instanceName is null");

    if (bandSegmentIterators == null)
      throw new IllegalArgumentException("bandSegmentIterators is null");

    // With no sources there is nothing to merge or to dispose.
    if (bandSegmentIterators.isEmpty())
      return CollectionUtils.emptyResourceIterator();

    // Peeking wrappers let the loop inspect each head without consuming it, so only the chosen
    // source is advanced. Depleted wrappers are removed from this list, while dispose still works
    // on the original iterators.
    List<PeekingIterator<BandSegment<N, B, V, M>>> iters = new ArrayList<>();

    for (Iterator<BandSegment<N, B, V, M>> iter : bandSegmentIterators)
      iters.add(Iterators.peekingIterator(iter));

    return new AbstractResourceIterator<BandSegment<N, B, V, M>>(true) {

      // before, one and lastEnd flip the time axis for reverse. In reverse, a range "start" is the
      // segment's end time and its "end" is the start time, and one is -1, so the same comparisons
      // walk from newer to older.
      private final Comparator<Long> before = reverse ? Comparators.getReverseComparator(Comparators.getLongComparator()) : Comparators.getLongComparator();
      // End of the last emitted range; the extreme initial value means nothing is skipped before
      // the first emission.
      private long lastEnd = reverse ? Long.MAX_VALUE : Long.MIN_VALUE;
      private final long one = reverse ? -1L : 1L;

      @Override
      protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext() {

        // Each pass either returns a segment or removes every source it finds empty. The first
        // non-empty source always becomes the best candidate, so a null bestIter means the list
        // was emptied and the loop ends.
        while (!iters.isEmpty()) {
          BandSegment<N, B, V, M> bestBs = null;
          PeekingIterator<BandSegment<N, B, V, M>> bestIter = null;

          for (Iterator<PeekingIterator<BandSegment<N, B, V, M>>> iterIter = iters.iterator(); iterIter.hasNext(); ) {
            PeekingIterator<BandSegment<N, B, V, M>> iter = iterIter.next();

            // Drops stale heads. Going forward with lastEnd 10, a head starting at 8 is skipped (8
            // + 1 < 10), while one starting at 9 is kept.
            while (
              iter.hasNext() &&
                before.compare(getRangeStart(iter.peek(), reverse) + one, lastEnd) < 0)
              iter.next();

            if (iter.hasNext()) {
              BandSegment<N, B, V, M> nextBs = iter.peek();

              // The candidate overlaps the current best when its end lies past the best's start
              // plus one. Forward example: best starts at 5 and ends at 10, and the candidate runs
              // from 3 to 8. Since 8 > 6, the candidate is passed over and the earlier source
              // keeps priority. A candidate running from 2 to 6 fails 6 > 6, so it ends early
              // enough to become the best.
              if (bestBs != null && before.compare(getRangeEnd(nextBs, reverse), getRangeStart(bestBs, reverse) + one) > 0) {

                // if the current range is abutted/overlapped by the best range,
                // then the current range has lesser priority

                if (
                  bestBs.getEndTime() - bestBs.getStartTime() != 1L ||
                    nextBs.getEndTime() - nextBs.getStartTime() <= 1L ||
                    getRangeEnd(nextBs, reverse) != getRangeEnd(bestBs, reverse)
                )
                  continue;
              }

              // Reached in three cases: for the first candidate, for a candidate that ends before
              // the best, or in the one overlap exception. That exception applies when the best
              // spans exactly one unit, the candidate spans more, and both end at the same point;
              // the longer segment then replaces the single-unit one.
              bestBs = nextBs;
              bestIter = iter;

            } else {
              // remove depleted iterators from iters
              iterIter.remove();
            }
          }

          if (bestIter != null) {
            // Only now is the winning source advanced; the other heads stay in place and are
            // reconsidered on the next call.
            bestIter.next();
            lastEnd = getRangeEnd(bestBs, reverse);
            return new ImmutableSingleton<>(bestBs);
          }
        }

        return null;
      }

      // Disposes every source, including those already removed as depleted. Each failure is logged
      // so the rest are still disposed, and the base disposal always runs last.
      @Override
      public void dispose() {

        try {
          for (ResourceIterator<BandSegment<N, B, V, M>> iter : bandSegmentIterators) {
            try {
              iter.dispose();

            } catch (Exception e) {
              LOGGER.warn(String.format("[%s] failed to dispose band segment iterator", instanceName), e);
            }
          }

        } finally {
          super.dispose();
        }
      }
    };
  }

  /**
   * Start of the segment along the iteration direction: its end time when reverse, otherwise its
   * start time.
   */
  private static long getRangeStart(BandSegment<?, ?, ?, ?> bandSegment, boolean reverse) {

    if (bandSegment == null)
      throw new IllegalArgumentException("bandSegment is null");

    return reverse ?
      bandSegment.getEndTime() :
      bandSegment.getStartTime();
  }

  /**
   * Mirror of getRangeStart: the start time when reverse, otherwise the end time.
   */
  private static long getRangeEnd(BandSegment<?, ?, ?, ?> bandSegment, boolean reverse) {

    if (bandSegment == null)
      throw new IllegalArgumentException("bandSegment is null");

    return reverse ?
      bandSegment.getStartTime() :
      bandSegment.getEndTime();
  }

  private static LongRange toClosedRange(LongRange range) {

    if (range == null)
      throw new IllegalArgumentException("range is null");

    if (!range.isleftOpen() && !range.isRightOpen())
      return range;

    long left = range.getLeft();
    long right = range.getRight();

    if (range.isleftOpen())
      ++left;

    if (range.isRightOpen())
      --right;

    return new LongRange(left, right);
  }

  /**
   * Estimates how many of observedCount events fall into the query range, assuming they are spread
   * evenly over the observed range, and rounds up. Example: 10 events over 0..100 with query 0..25
   * gives ceil(10 × 25 / 100) = ceil(2.5) = 3, and query 80..200 gives ceil(10 × 20 / 100) = 2.
   */
  public static int getInterpolatedCount(int observedCount, long observedStartMillis, long observedEndMillis, long queryStartMillis, long queryEndMillis) {
    return getInterpolatedCountImpl(observedCount, observedStartMillis, observedEndMillis, queryStartMillis, queryEndMillis);
  }

  private static int getInterpolatedCountImpl(int observedCount, long observedStartMillis, long observedEndMillis, long queryStartMillis, long queryEndMillis) {

    // Zero events or an empty or inverted range contribute nothing. This check also guarantees a
    // positive observed length for the divisions below.
    if (
      observedCount == 0 ||
        queryStartMillis >= queryEndMillis ||
        observedStartMillis >= observedEndMillis)
      return 0;

    // The cases split on whether the query begins before or after the observed start. Each case
    // takes the overlapping length and scales observedCount by overlap divided by observed length.
    if (queryStartMillis <= observedStartMillis) {
      // beginning of query rt range overlaps or is before beginning of observed rt range
      if (queryEndMillis <= observedStartMillis)
        // end of query range is before beginning of observed rt range
        return 0;

      if (queryEndMillis >= observedEndMillis)
        // end of query range is after end of observed rt range
        return observedCount;

      // end of query rt range is inside observed rt range
      return (int) Math.ceil((double)(observedCount * (queryEndMillis - observedStartMillis))/(observedEndMillis - observedStartMillis));
    }

    // beginning of query rt range is after beginning of observed rt range

    if (observedEndMillis <= queryStartMillis)
      // beginning of query range is after observed rt range
      return 0;

    // The product is computed in long because the other operand is long. It is converted to double
    // before dividing so that Math.ceil sees the fractional part.
    if (queryEndMillis <= observedEndMillis)
      // beginning and end of query rt range are inside observed rt range
      return (int) Math.ceil((double)(observedCount *
        (queryEndMillis - queryStartMillis))/(observedEndMillis - observedStartMillis));

    // queryEndMillis > observedEndMillis
    return (int) Math.ceil((double)(observedCount *
      (observedEndMillis - queryStartMillis))/(observedEndMillis - observedStartMillis));
  }

  /**
   * Behaves like Collections.binarySearch, returning a match index or -(insertion point) - 1, with
   * a shortcut at the head for lists longer than three. A key below the first element returns -1
   * at once, and a key equal to it returns 0, the first position even among duplicates. An empty
   * list returns 0. The list must be sorted by comparator.
   */
  public static <T> int leftEndpointAndBinarySearch(List<? extends T> list, final T key, Comparator<? super T> comparator) {

    if (list == null)
      throw new IllegalArgumentException("list is null");

    if (key == null)
      throw new IllegalArgumentException("key is null");

    if (comparator == null)
      throw new IllegalArgumentException("comparator is null");

    int size = list.size();

    if (size == 0)
      return 0;

    if (size > 3) {
      // for the head/tail case, prepare to return array indeces that are conform to the API provided by Collections.binarySearch
      int compare = comparator.compare(key, list.get(0));

      if (compare < 0)
        // left of head so insertion point is index -1
        return -1;

      if (compare == 0)
        return 0;
    }

    return Collections.binarySearch(list, key, comparator);
  }

  /**
   * Mirror of leftEndpointAndBinarySearch at the tail. For lists longer than three, a key above
   * the last element returns -size - 1, meaning insertion point size (for 5 elements, -6). A key
   * equal to the last element returns size - 1, the last position among duplicates.
   */
  public static <T> int rightEndpointAndBinarySearch(List<? extends T> list, final T key, Comparator<? super T> comparator) {

    if (list == null)
      throw new IllegalArgumentException("list is null");

    if (key == null)
      throw new IllegalArgumentException("key is null");

    if (comparator == null)
      throw new IllegalArgumentException("comparator is null");

    int size = list.size();

    if (size == 0)
      return 0;

    if (size > 3) {
      // for the head/tail case, prepare to return array indeces that are conform to the API provided by Collections.binarySearch
      int compare = comparator.compare(key, list.get(size - 1));

      if (compare > 0)
        // right of tail so insertion point is immediately after the tail
        return -size - 1;

      if (compare == 0)
        return size - 1;
    }

    return Collections.binarySearch(list, key, comparator);
  }

  /**
   * Builds a JmxDomain under the fixed epic domain, whose instance key is name, or name with a
   * numeric suffix if name is already taken.
   */
  public static JmxDomain createJmxDomain(String name) {

    if (name == null)
      throw new IllegalArgumentException("name is null");

    String instanceName = getUniqueJmxInstanceName(name);

    return new JmxDomain(JMX_DOMAIN_NAME, new String[]{ instanceName });
  }

  /**
   * Claims a name in the shared set while holding its lock: the bare name if it is free, otherwise
   * the first free of name2, name3 and so on. Example: once "store" is taken, the next two calls
   * with "store" get "store2" and then "store3". Nothing in these methods releases a name.
   */
  private static String getUniqueJmxInstanceName(String name) {

    if (name == null)
      throw new IllegalArgumentException("name is null");

    synchronized (USED_JMX_INSTANCE_NAMES) {

      if (USED_JMX_INSTANCE_NAMES.add(name)) {
        return name;
      }

      for (int i = 2; ; ++i) {
        String uniqueName = name + i;

        if (USED_JMX_INSTANCE_NAMES.add(uniqueName)) {
          return uniqueName;
        }
      }
    }
  }

  /**
   * Creates one Monitors object shared by a tracer and a profiler for instanceName and registers
   * them as JMX beans. The tracer goes under Tracer/EpicTasks, the profiler's controller under
   * Profiler/EpicTasks, and its five statistics beans one level deeper. Returns the shared
   * Monitors.
   */
  public static Monitors registerMonitors(JmxDomain jmxDomain, String instanceName) {

    if (jmxDomain == null)
      throw new IllegalArgumentException("jmxDomain is null");

    if (instanceName == null)
      throw new IllegalArgumentException("instanceName is null");

    Monitors monitors = new Monitors();

    EpicTaskTracer epicTracer = new EpicTaskTracer(instanceName, monitors);
    jmxDomain.register(epicTracer, new String[]{ "Tracer", "EpicTasks" });

    EpicTaskProfiler epicProfiler = new EpicTaskProfiler(instanceName, monitors);
    jmxDomain.register(epicProfiler.getControllerBean(), new String[]{ "Profiler", "EpicTasks" });

    jmxDomain.register(epicProfiler.getTaskCountBean(), new String[]{ "Profiler", "EpicTasks", "TaskCount" });
    jmxDomain.register(epicProfiler.getTaskTotalTimeNanosBean(), new String[]{ "Profiler", "EpicTasks", "TaskTotalTimeNanos" });
    jmxDomain.register(epicProfiler.getTaskAverageTimeNanosBean(), new String[]{ "Profiler", "EpicTasks", "TaskAverageTimeNanos" });
    jmxDomain.register(epicProfiler.getTaskTotalTimeStringBean(), new String[]{ "Profiler", "EpicTasks", "TaskTotalTime" });
    jmxDomain.register(epicProfiler.getTaskAverageTimeStringBean(), new String[]{ "Profiler", "EpicTasks", "TaskAverageTime" });

    return monitors;
  }


  /**
   * Returns an iterator over the results of the given queries.
   *
   * @param  instanceName an instance name
   * @param  elements     the queries to submit
   * @param  fuseQueries  if true, then the queries are combined. Otherwise, the queries are processed separately.
   * @param  transformer  a function that maps each query into an iterator over its results
   * @param  reverse      if true, iteration order is from newer to older. Otherwise, it's from older to newer.
   * @return              an iterator over the (possibly fused) query results
   */
  public static <T, U> ResourceIterator<U> merge(String instanceName, List<T> elements, boolean fuseQueries, Function<T, ResourceIterator<U>> transformer, boolean reverse) {

    if (instanceName == null)
      throw new IllegalArgumentException("instanceName is null");

    if (elements == null)
      throw new IllegalArgumentException("elements is null");

    if (transformer == null)
      throw new IllegalArgumentException("transformer is null");

    // Without fusing, results come one query after another through flatMap, which applies
    // transformer lazily.
    if (fuseQueries)
      return fuseQueries(instanceName, elements, transformer, reverse);

    return flatMap(elements, transformer);
  }

  /**
   * Applies transformer to every element up front and offers each resulting iterator to a
   * QueryFuserImpl running in the given direction. If all are accepted, the fused iterator is
   * returned. After the first NotFusableException no further iterators are offered, but the rest
   * are still created so the fallback can concatenate all of them. A single iterator is returned
   * as is, without a warning.
   */
  public static <T, U> ResourceIterator<U> fuseQueries(String instanceName, List<T> elements, Function<T, ResourceIterator<U>> transformer, boolean reverse) {

    if (elements == null)
      throw new IllegalArgumentException("elements is null");

    if (transformer == null)
      throw new IllegalArgumentException("transformer is null");

    if (elements.isEmpty())
      return CollectionUtils.emptyResourceIterator();

    List<ResourceIterator<U>> iterators = new ArrayList<>(elements.size());

    boolean allIteratorsAreFusable = true;
    QueryFuser<U> fuser = new QueryFuserImpl<>(reverse);

    for (T element : elements) {
      ResourceIterator<U> iterator = transformer.apply(element);
      iterators.add(iterator);

      if (allIteratorsAreFusable) {
        try {
          fuser.addQueryIterator(iterator);

        } catch (NotFusableException nfe) {
          allIteratorsAreFusable = false;
        }
      }
    }

    if (allIteratorsAreFusable)
      return fuser.fuseQueries();

    if (iterators.size() == 1)
      return iterators.get(0);

    LOGGER.warn(String.format("[%s] failed to fuse queries (one or more subqueries are not fusable; queries will be processed individually)", instanceName));

    // The fallback walks the already created iterators in list order, and dispose disposes all
    // of them, including those not yet reached.
    return CollectionUtils.concatenateResourceIterators(iterators);
  }

  /**
   * Chains the results of transformer over elements lazily: an element is transformed only after
   * the previous result is exhausted, and results with no items are passed over.
   */
  public static <T, U> ResourceIterator<U> flatMap(List<T> elements, Function<T, ? extends ResourceIterator<U>> transformer) {

    if (elements == null)
      throw new IllegalArgumentException("elements is null");

    if (transformer == null)
      throw new IllegalArgumentException("transformer is null");

    return new AbstractResourceIterator<U>(true) {

      private final Iterator<T> elementIter = elements.iterator();
      private ResourceIterator<U> iter;

      @Override
      protected ImmutableSingleton<U> fetchNext() {

        // This is a loop rather than a single check so that several empty results in a row are
        // skipped. It returns null, ending the iteration, when the elements run out.
        while (iter == null || !iter.hasNext()) {
          if (!elementIter.hasNext())
            return null;

          iter = transformer.apply(elementIter.next());
        }

        return new ImmutableSingleton<>(iter.next());
      }

      @Override
      public void dispose() {

        try {
          // Only the current inner iterator is still referenced, so it is the one disposed; the
          // field is then cleared.
          if (iter != null) {
            iter.dispose();
            iter = null;
          }

        } finally {
          super.dispose();
        }
      }
    };
  }


  /**
   * Wraps iterator so that the first call to hasNext or next throws suspendedException instead of
   * touching the source, and every later call delegates. A caller that catches the exception and
   * retries still sees the full sequence, since no element was consumed.
   */
  public static <E> ResourceIterator<E> suspendInitially(final ResourceIterator<E> iterator, final SuspendedException suspendedException) {

    if (iterator == null)
      throw new IllegalArgumentException("iterator is null");

    if (suspendedException == null)
      throw new IllegalArgumentException("suspendedException is null");

    return new ResourceIterator<E>() {

      private boolean suspended;

      @Override
      public boolean hasNext() {
        if (!suspended) {
          // suspend only on the first call
          suspended = true;
          throw suspendedException;
        }

        return iterator.hasNext();
      }

      @Override
      public E next() {
        if (!suspended) {
          // suspend only on the first call
          suspended = true;
          throw suspendedException;
        }

        return iterator.next();
      }


      // dispose, isDisposed and close go straight to the source, so the suspension does not affect
      // resource handling.
      @Override
      public void dispose() {
        iterator.dispose();
      }

      @Override
      public boolean isDisposed() {
        return iterator.isDisposed();
      }

      @Override
      public void close() {
        iterator.close();
      }
    };
  }

  /**
   * Eagerly drains iterator into a list at call time and returns an iterator over it from last to
   * first, so the whole sequence is held in memory.
   */
  public static <E> ResourceIterator<E> reverse(ResourceIterator<E> iterator) {

    if (iterator == null)
      throw new IllegalArgumentException("iterator is null");

    List<E> elements = CollectionUtils.iterateToList(iterator);

    return new ResourceIteratorAdapter<>(CollectionUtils.reverseIterator(elements));
  }

  /**
   * Like reverse, but the source is drained only on the first fetch, so a wrapper that is never
   * read never drains its source. Disposing the wrapper disposes the source.
   */
  public static <E> ResourceIterator<E> reverseLazily(final ResourceIterator<E> iterator) {

    if (iterator == null)
      throw new IllegalArgumentException("iterator is null");

    return new AbstractResourceIterator<E>(true) {

      private Iterator<E> reversed;

      @Override
      protected ImmutableSingleton<E> fetchNext() {

        if (reversed == null) {
          try {
            List<E> elements = CollectionUtils.iterateToList(iterator, false);
            reversed = CollectionUtils.reverseIterator(elements);

          } catch (Exception e) {
            throw e;
          }
        }

        return reversed.hasNext() ? ImmutableSingleton.makeSingleton(reversed.next()) : null;
      }

      @Override
      public void dispose() {

        try {
          iterator.dispose();

        } finally {
          super.dispose();
        }
      }
    };
  }


  /**
   * Makes one BandPath per band, each sharing the same nodePath.
   */
  public static <N, B> List<BandPath<N, B>> toBandPaths(Path<N> nodePath, Collection<B> bands) {
    return FunctionUtils.map(bands, b -> new BandPath<>(nodePath, b));
  }

}
