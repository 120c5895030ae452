/*
 * Stores time-series samples through one writer and answers queries by asking every reader and
 * merging the results. The readers cover the active store directory and any external store
 * directories mounted later. The volatile allReaders list is replaced whole, under the mountMap
 * lock, whenever mounts change; each query reads it once and works on that snapshot. Every public
 * operation runs between shutdown.acquire() and shutdown.release(), so close() can wait for work
 * in progress to finish. Purges and backups touch only the active store's readers. Purged files
 * that fail to delete are retried later by a task on a shared scheduler.
 */
package com.melritix.epic.impl.common;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.ExclusiveDataDir;
import com.melritix.commons.io.ExclusiveDataDirException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.management.JmxDomain;
import com.melritix.commons.monitor.TaskMonitor;
import com.melritix.commons.monitor.util.MonitorResourceIterator;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.monitor.Monitors;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type parameters are passed unchanged to the DataManager, the writer and every reader. The
 * class adds no meaning of its own to N, B, V or M.
 */
public class EpicStoreImpl<N, B, V, M> extends AbstractEpicStore<N, B, V, M> {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * 60 * 1000 ms, so a failed file deletion is retried about once a minute.
   */
  private static final long DELETE_FILES_INTERVAL_MILLIS = 60 * 1000L;
  /**
   * Guards both task.start and task.stop in every method, so each started task is always stopped
   * in the matching finally block.
   */
  private static final boolean ENABLE_MONITORING = true;

  /**
   * These two defaults are filled in by the shorter constructors below.
   */
  private static final EpicVersionDesc DEFAULT_VERSIONS = EpicVersions.ALL_AVAILABLE;
  private static final String DEFAULT_INSTANCE_NAME = "EpicStore";

  /**
   * Kept so that mount() can derive a per-mount config through setStoreDir, with the same cache
   * and compressor settings as the active store.
   */
  private final EpicStoreConfig epicStoreConfig;
  private final File storeDir;
  private final DataManager<N, B, V, M> dataManager;
  private final EpicVersionDesc versions;
  private final EpicCustomizer<N, B, V, M> epicCustomizer;
  /**
   * The three cache groups are passed to the readers of both the active store and every mount, so
   * all readers share one set of caches and one set of stats.
   */
  private final MetaIndexCacheGroup metaIndexCacheGroup;
  private final IndexCacheGroup indexCacheGroup;
  private final UnitBandCacheGroup unitBandCacheGroup;
  /**
   * This is the same object as localReaders.get(0), set by the constructor.
   */
  private final EpicVersionWriter<N, B, V, M> writer;
  /**
   * These are the readers of the active store only, with the writer first. Purges, backups and the
   * purgeable-size count use this list, never the mounted readers.
   */
  private final ImmutableList<EpicVersionReader<N, B, V, M>> localReaders;

  // readers for components in the active store plus all mounts
  private volatile ImmutableList<EpicVersionReader<N, B, V, M>> allReaders;

  // map used to track mounts, with insertion order preserved
  @GuardedBy("self")
  private final Map<File, Mount<N, B, V, M>> mountMap = new LinkedHashMap<>();
  
  // map used to store canonical path for mounted dirs
  @GuardedBy("mountMap")
  private final Map<File, File> canonicalMountMap = new HashMap<File, File>();

  // a copy of the mount map's keys, to make it easy to iterate over mounts
  private volatile ImmutableList<File> mountedDirs = CollectionUtils.emptyImmutableList();

  /**
   * Holds the exclusive claim on storeDir from construction until close() releases it. A second
   * opener of the same directory fails in the constructor.
   */
  private final ExclusiveDataDir exclusiveDataDir;
  private final JmxDomain jmxDomain;
  private final Monitors monitors;
  /**
   * Used only to run DeleteFilesTask. The executor is shared, so this class never shuts it down.
   */
  private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
  /**
   * Files that a purge could not delete. deleteFilesWithAsyncRetry adds to it and deleteFiles
   * drains it, each while holding this set's own monitor.
   */
  @GuardedBy("self")
  private final Set<File> filesToDelete = new HashSet<File>();

  /**
   * Only backup() takes this lock, so two backup calls run one after the other. Purges do not take
   * it.
   */
  private final Object backupLock = new Object();
  private volatile File backupBeforePurgeDir; // if not null, save files to this directory before deleting them

  /**
   * Each shorter constructor fills in one default and delegates, ending in the five-argument form
   * with a null customizer.
   */
  public EpicStoreImpl(DataManager<N, B, V, M> dataManager, File storeDir) throws EpicStoreException {
    this(dataManager, new EpicStoreConfig(storeDir));
  }

  public EpicStoreImpl(DataManager<N, B, V, M> dataManager, EpicStoreConfig epicStoreConfig) throws EpicStoreException {
    this(dataManager, epicStoreConfig, DEFAULT_VERSIONS);
  }

  public EpicStoreImpl(DataManager<N, B, V, M> dataManager, EpicStoreConfig epicStoreConfig, EpicVersionDesc versions) throws EpicStoreException {
    this(dataManager, epicStoreConfig, versions, DEFAULT_INSTANCE_NAME);
  }

  public EpicStoreImpl(DataManager<N, B, V, M> dataManager, EpicStoreConfig epicStoreConfig, EpicVersionDesc versions,
                       String instanceName) throws EpicStoreException {
    this(dataManager, epicStoreConfig, versions, instanceName, null);
  }

  /**
   * The unchecked cast at the writer assignment is the reason for the suppression.
   */
  @SuppressWarnings("unchecked")
  public EpicStoreImpl(DataManager<N, B, V, M> dataManager, EpicStoreConfig epicStoreConfig, EpicVersionDesc versions,
                       String instanceName, EpicCustomizer<N, B, V, M> epicCustomizer) throws EpicStoreException {
    super(instanceName, epicStoreConfig.getMaxQueryAgeMillis(), epicStoreConfig.getMaxConcurrentQueries());
    if (dataManager == null) throw new IllegalArgumentException("dataManager is null");
    if (epicStoreConfig == null) throw new IllegalArgumentException("epicStoreConfig is null");
    if (versions == null) throw new IllegalArgumentException("versions is null");
    if (instanceName == null) throw new IllegalArgumentException("instanceName is null");
    // Only block compressors are accepted. The check runs before any JMX, directory or lock work,
    // so nothing needs undoing when it fails.
    if (!epicStoreConfig.getCompressor().isBlockCompressor()) {
      throw new EpicStoreException("block compressor required; not a block compressor: " + epicStoreConfig.getCompressor().getCompressionTypeId());
    }
    long startMillis = System.currentTimeMillis();

    this.dataManager = dataManager;
    this.versions = versions;
    this.epicStoreConfig = epicStoreConfig;
    jmxDomain = EpicCommonUtils.createJmxDomain(instanceName);
    monitors = EpicCommonUtils.registerMonitors(jmxDomain, instanceName);

    try {
      // Made canonical so that the equality checks in isMountable and mount compare like with
      // like. For example, a relative or symlinked path to the active store is still recognised as
      // the active store.
      storeDir = epicStoreConfig.getStoreDir().getCanonicalFile();
    } catch (IOException ioe) {
      throw new EpicStoreException("failed to initialize epic store", ioe);
    }

    try {
      FileUtils.ensureDir(storeDir, true);
    } catch (Exception e) {
      throw new EpicStoreException("failed to create or access epic store directory: " + storeDir, e);
    }

    try {
      // An ExclusiveDataDirException means another holder has the directory. It gets its own
      // message and, unlike other IOExceptions, no cause attached.
      exclusiveDataDir = new ExclusiveDataDir(storeDir);
    } catch (ExclusiveDataDirException edde) {
      throw new EpicStoreException("epic store is already opened by another process: " + storeDir);
    } catch (IOException ex) {
      throw new EpicStoreException("failed to initialize epic store", ex);
    }

    this.epicCustomizer = epicCustomizer;

    boolean recordCacheStats = epicStoreConfig.isRecordCacheStats();
    metaIndexCacheGroup = new MetaIndexCacheGroup(epicStoreConfig.getMaxMetaIndexCacheSize(), 1, recordCacheStats);
    indexCacheGroup = new IndexCacheGroup(epicStoreConfig.getMaxIndexCacheSize(), 1, recordCacheStats);
    unitBandCacheGroup = new UnitBandCacheGroup(epicStoreConfig.getMaxUnitBandCacheSize(), recordCacheStats);

    ImmutableList<EpicVersionReader<N, B, V, M>> writerReaders;
    // If createReaders throws, the finally block disposes the JMX domain and releases the
    // directory claim before the exception propagates. A later attempt can then open the same
    // directory.
    boolean readersCreated = false;
    try {
      writerReaders = EpicCommonUtils.createReaders(instanceName,
        dataManager, epicStoreConfig, versions, false, epicCustomizer, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup);
      readersCreated = true;
    } finally {
      if (!readersCreated) {
        jmxDomain.dispose();
        exclusiveDataDir.release();
      }
    }
    // The cast relies on element 0 being an EpicVersionWriter. Any other element would fail here
    // with ClassCastException.
    writer = (EpicVersionWriter<N, B, V, M>) writerReaders.get(0); // the writer is always the first reader
    localReaders = writerReaders;
    // The first publication of allReaders takes the same lock as every later rewrite in mount,
    // unmount and setMountPriority.
    synchronized (mountMap) {
      allReaders = localReaders;
    }

    long elapsedMillis = System.currentTimeMillis() - startMillis;
    // %,.1f turns the elapsed milliseconds into seconds with one decimal; 1234 ms prints as 1.2 s.
    LOGGER.info(String.format("[%s] Initialized store at \"%s\" in %,.1f s", instanceName, storeDir, elapsedMillis / 1000d));
  }

  @Override
  public void insertSamples(List<Sample<N, B, V>> samples) throws EpicStoreException {
    if (samples == null) throw new IllegalArgumentException("samples is null");
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    // The writer gets its own ArrayList, so adding to or removing from the caller's list
    // afterwards does not change what is inserted. The size recorded for monitoring is taken from
    // this copy.
    samples = new ArrayList<Sample<N, B, V>>(samples);

    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.insertSamples;
        taskData = samples.size();
        taskId = task.start(taskData);
      }

      try {
        writer.insertSamples(samples, null);
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  protected Long queryBandTimeRangeStartImpl(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
    if (nodePath == null) throw new IllegalArgumentException("nodePath is null");
    List<EpicVersionReader<N, B, V, M>> readers = allReaders;
    if (readers.size() == 1) {
      return readers.get(0).queryBandTimeRangeStart(nodePath, recurseNodes, queryTracer);
    } else {
      Long start = null;
      for (EpicVersionReader<N, B, V, M> reader : readers) {
        Long nextStart = reader.queryBandTimeRangeStart(nodePath, recurseNodes, queryTracer);
        if (nextStart != null && (start == null || nextStart < start)) {
          start = nextStart;
        }
      }
      return start;
    }
  }

  @Override
  protected Long queryBandTimeRangeEndImpl(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
    if (nodePath == null) throw new IllegalArgumentException("nodePath is null");
    List<EpicVersionReader<N, B, V, M>> readers = allReaders;
    if (readers.size() == 1) {
      return readers.get(0).queryBandTimeRangeEnd(nodePath, recurseNodes, queryTracer);
    } else {
      Long end = null;
      for (EpicVersionReader<N, B, V, M> reader : readers) {
        Long nextEnd = reader.queryBandTimeRangeEnd(nodePath, recurseNodes, queryTracer);
        if (nextEnd != null && (end == null || nextEnd > end)) {
          end = nextEnd;
        }
      }
      return end;
    }
  }

  @Override
  protected List<Path<N>> queryNodesImpl(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter,
                                         boolean recurseNodes, EpicQueryTracer queryTracer) throws EpicStoreException {
    if (startMillis > endMillis) throw new IllegalArgumentException("startMillis is greater than endMillis");
    if (startMillis == endMillis) return CollectionUtils.emptyImmutableList();

    TaskMonitor task = null;
    Object taskData = null;
    long taskId = 0L;
    if (ENABLE_MONITORING) {
      task = monitors.queryNodes;
      taskData = new ImmutablePair<Long, Long>(startMillis, endMillis);
      taskId = task.start(taskData);
    }

    try {
      List<EpicVersionReader<N, B, V, M>> readers = allReaders;
      // With one reader, its list is returned as is. With several, a HashSet removes paths
      // reported by more than one store, so the merged list's order follows set iteration, not
      // reader order.
      if (readers.size() == 1) {
        return readers.get(0).queryNodePaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
      } else {
        Set<Path<N>> nodes = new HashSet<Path<N>>();
        for (EpicVersionReader<N, B, V, M> reader : readers) {
          nodes.addAll(reader.queryNodePaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        }
        return new ArrayList<Path<N>>(nodes);
      }
    } finally {
      if (ENABLE_MONITORING) {
        task.stop(taskId, taskData);
      }
    }
  }

  @Override
  protected List<BandPath<N, B>> queryBandPathsImpl(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter,
                                                    boolean recurseNodes, EpicQueryTracer queryTracer) throws EpicStoreException {
    if (startMillis > endMillis) throw new IllegalArgumentException("startMillis is greater than endMillis");
    if (startMillis == endMillis) return CollectionUtils.emptyImmutableList();

    TaskMonitor task = null;
    Object taskData = null;
    long taskId = 0L;
    if (ENABLE_MONITORING) {
      task = monitors.queryBands;
      taskData = new ImmutablePair<Long, Long>(startMillis, endMillis);
      taskId = task.start(taskData);
    }

    try {
      List<EpicVersionReader<N, B, V, M>> readers = allReaders;
      if (readers.size() == 1) {
        return readers.get(0).queryBandPaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
      } else {
        Set<BandPath<N, B>> bandPaths = new HashSet<BandPath<N, B>>();
        for (EpicVersionReader<N, B, V, M> reader : readers) {
          bandPaths.addAll(reader.queryBandPaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
        }
        return new ArrayList<BandPath<N, B>>(bandPaths);
      }
    } finally {
      if (ENABLE_MONITORING) {
        task.stop(taskId, taskData);
      }
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  protected ResourceIterator<BandSegment<N, B, V, M>> queryBandSegmentsImpl(BandPath<N, B> bandPath, long startMillis, long endMillis,
                                                                            boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
    if (bandPath == null) throw new IllegalArgumentException("bandPath is null");

    ResourceIterator<BandSegment<N, B, V, M>> bandSegmentIterator =
      queryBandSegmentsImpl2(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer);

    if (ENABLE_MONITORING) {
      Object taskData = new ImmutableTriple<BandPath<N, B>, ImmutablePair<Long, Long>, Boolean>(
        bandPath, new ImmutablePair<Long, Long>(startMillis, endMillis), reverse);
      monitors.bandSegmentsIterator.record(taskData);
      bandSegmentIterator = (ResourceIterator<BandSegment<N, B, V, M>>) new MonitorResourceIterator(bandSegmentIterator,
        monitors.bandSegmentsIteratorNext, taskData);
    }

    return bandSegmentIterator;
  }

  /**
   * Opens one iterator per reader over the same range and direction, then hands them all to
   * mergeBandSegments with the reverse flag. On success the opened iterators are passed on to the
   * merge and not disposed here.
   */
  private ResourceIterator<BandSegment<N, B, V, M>> queryBandSegmentsImpl2(BandPath<N, B> bandPath, long startMillis, long endMillis,
                                                                           boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
    if (bandPath == null) throw new IllegalArgumentException("bandPath is null");
    if (startMillis > endMillis) throw new IllegalArgumentException("startMillis is greater than endMillis");
    if (startMillis == endMillis) return CollectionUtils.emptyResourceIterator();

    List<EpicVersionReader<N, B, V, M>> readers = allReaders;
    if (readers.size() == 1) {
      return readers.get(0).queryBandSegments(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer);
    } else {
      List<ResourceIterator<BandSegment<N, B, V, M>>> iters =
        new ArrayList<ResourceIterator<BandSegment<N, B, V, M>>>(readers.size());
      try {
        for (EpicVersionReader<N, B, V, M> reader : readers) {
          iters.add(reader.queryBandSegments(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer));
        }
        return EpicCommonUtils.mergeBandSegments(instanceName, iters, reverse);
      } catch (Exception e) {
        for (ResourceIterator<BandSegment<N, B, V, M>> iter : iters) {
          iter.dispose(); // avoid leaking
        }
        throw e;
      }
    }
  }

  @Override
  public long getStoredSize() {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.getStoredSize;
        taskId = task.start(taskData);
      }

      try {
        return FileUtils.getSizeRecursively(storeDir);
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  public long getPurgeableStoredSize() {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.getPurgeableStoredSize;
        taskId = task.start(taskData);
      }

      try {
        long size = 0L;
        for (EpicVersionReader<N, B, V, M> reader : localReaders) { // purging applies only to the active store
          size += reader.getPurgeableStoredSize();
        }
        return size;
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  public void backup(File backupDir) throws EpicStoreException {
    if (backupDir == null) throw new IllegalArgumentException("backupDir is null");
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.backup;
        taskData = backupDir;
        taskId = task.start(taskData);
      }

      try {
        synchronized (backupLock) {
          FileUtils.ensureDir(backupDir);
          for (EpicVersionReader<N, B, V, M> reader : localReaders) {
            for (File file : reader.backup()) {
              try {
                FileUtils.copyFile(file, new File(backupDir, file.getName()));
              } catch (FileNotFoundException fnfe) {
                // ignore missing files
              }
            }
          }
        }
      } catch (IOException ioe) {
        throw new EpicStoreException("backup failed", ioe);
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  public void backupBeforePurge(File backupDir) throws EpicStoreException {
    if (backupDir == null) throw new IllegalArgumentException("backupDir is null");
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {
      FileUtils.ensureDir(backupDir);
      backupBeforePurgeDir = backupDir;
    } catch (Exception e) {
      throw new EpicStoreException("failed to configure backup-before-purge", e);
    } finally {
      shutdown.release();
    }
  }

  @Override
  public void purgeBefore(long endTimeMillis) throws EpicStoreException {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.purge;
        taskData = new Date(endTimeMillis);
        taskId = task.start(taskData);
      }

      try {

        // The volatile field is read once, so every reader in this purge backs up to the same
        // directory even if backupBeforePurge runs in between.
        File backupDir = backupBeforePurgeDir;
        if (backupDir != null) FileUtils.ensureDir(backupDir); // create if does not already exist

        boolean backupFailed = false;

        for (EpicVersionReader<N, B, V, M> reader : localReaders) {
          List<File> files = reader.purgeBefore(endTimeMillis);
          if (backupDir != null) {
            try {
              backupFiles(files, backupDir);
            } catch (Exception e) {
              backupFailed = true;
            }
          }
          deleteFilesWithAsyncRetry(files);
        }

        if (backupFailed) {
          // This exception is caught by the catch below and rethrown wrapped as "failed to purge".
          throw new EpicStoreException("failed to back up one or more files before purge");
        }

      } catch (Exception e) {
        throw new EpicStoreException("failed to purge", e);
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  public void purgeOldest(long sizeBytes) throws EpicStoreException {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.purge;
        taskData = sizeBytes;
        taskId = task.start(taskData);
      }

      try {
        if (sizeBytes >= 0L) {

          File backupDir = backupBeforePurgeDir;
          if (backupDir != null) FileUtils.ensureDir(backupDir); // create if does not already exist

          boolean backupFailed = false;

          for (EpicVersionReader<N, B, V, M> reader : localReaders) {
            List<File> files = reader.purgeOldest(sizeBytes);
            // Lengths are read before deleteFilesWithAsyncRetry runs, because a deleted file
            // reports length 0. For example, with 1000 requested and a first reader giving up 600
            // and 300 bytes, 100 is left for the next reader. If the first reader gives up 1200,
            // the count becomes -200 and the loop ends.
            for (File file : files) {
              sizeBytes -= file.length();
            }
            if (backupDir != null) {
              try {
                backupFiles(files, backupDir);
              } catch (Exception e) {
                backupFailed = true;
              }
            }
            deleteFilesWithAsyncRetry(files);
            if (sizeBytes <= 0L) break;
          }

          if (backupFailed) {
            throw new EpicStoreException("failed to back up one or more files before purge");
          }

        }
      } catch (Exception e) {
        throw new EpicStoreException("failed to purge", e);
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  public void closeSegment() {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.closeSegment;
        taskId = task.start(taskData);
      }

      try {
        writer.closeSegment();
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  @Override
  public void closeFile() {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {

      TaskMonitor task = null;
      Object taskData = null;
      long taskId = 0L;

      if (ENABLE_MONITORING) {
        task = monitors.closeFile;
        taskId = task.start(taskData);
      }

      try {
        writer.closeFile();
      } finally {
        if (ENABLE_MONITORING) {
          task.stop(taskId, taskData);
        }
      }

    } finally {
      shutdown.release();
    }
  }

  /**
   * Callers hold the mountMap lock, which guards canonicalMountMap. A path previously passed to
   * mount is resolved through the map. Any other path is made canonical on the spot, falling back
   * to the path as given if that fails.
   */
  private File getCanonicalMount(File mountDir) {
    File canonical = canonicalMountMap.get(mountDir);
    if (canonical == null) {
      try {
        canonical = mountDir.getCanonicalFile();
      } catch (Exception e) {
        canonical = mountDir; // fall back to actual path
      }
    }
    return canonical;
  }

  @Override
  public boolean isMountable(File dir) {
    if (dir == null) throw new IllegalArgumentException("dir is null");
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {
      synchronized (mountMap) {

        dir = getCanonicalMount(dir);

        if (dir.equals(storeDir)) return false; // can't mount the active store
        if (mountMap.containsKey(dir)) return false; // dir is already mounted

        if (!EpicCommonUtils.isStoreDir(dir, versions, dataManager.getDataMagicNumber())) {
          return false; // dir is not a store dir
        }

        return true;

      }
    } finally {
      shutdown.release();
    }
  }

  @Override
  public void mount(File dir) throws EpicStoreException {
    if (dir == null) throw new IllegalArgumentException("dir is null");
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {
      long startMillis = System.currentTimeMillis();
      synchronized (mountMap) {

        File canonicalDir = getCanonicalMount(dir);

        if (canonicalDir.equals(storeDir)) {
          throw new EpicStoreException("can't mount the active store: " + canonicalDir);
        }
        if (mountMap.containsKey(canonicalDir)) {
          throw new EpicStoreException("already mounted: " + canonicalDir);
        }

        ImmutableList<EpicVersionReader<N, B, V, M>> mountReaders = EpicCommonUtils.createReaders(instanceName,
                    dataManager, epicStoreConfig.setStoreDir(dir),  versions, true, epicCustomizer, metaIndexCacheGroup,
                    indexCacheGroup, unitBandCacheGroup);
    
        // With no readers nothing has been registered yet, so the maps and allReaders stay
        // unchanged.
        if (mountReaders.isEmpty()) {
          throw new EpicStoreException("not a valid epic store dir: " + canonicalDir);
        }

        // LinkedHashMap keeps insertion order, so a new mount goes last. That gives it the highest
        // priority index and puts its readers at the end of allReaders.
        mountMap.put(canonicalDir, new Mount<N, B, V, M>(canonicalDir, mountReaders));
        mountedDirs = CollectionUtils.toImmutableList(mountMap.keySet());
        
        canonicalMountMap.put(dir, canonicalDir);

        // A new list is built from the current snapshot plus the mount's readers, then published
        // in one volatile write after freeze(). Queries never see a partly built list.
        ImmutableListBuilder<EpicVersionReader<N, B, V, M>> allReaders = new ImmutableListBuilder<EpicVersionReader<N, B, V, M>>(this.allReaders);
        allReaders.addAll(mountReaders);
        this.allReaders = allReaders.freeze();

      }
      long elapsedMillis = System.currentTimeMillis() - startMillis;
      LOGGER.info(String.format("[%s] Mounted external store \"%s\" in %,.1f s", instanceName, dir, elapsedMillis / 1000d));
    } catch (EpicStoreException ese) {
      throw new EpicStoreException("mount failed", ese);
    } finally {
      shutdown.release();
    }
  }

  @Override
  public void unmount(File dir) throws EpicStoreException {
    if (dir == null) throw new IllegalArgumentException("dir is null");
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {
      synchronized (mountMap) {

        File canonicalDir = getCanonicalMount(dir);

        Mount<N, B, V, M> removedMount = mountMap.remove(canonicalDir);
        if (removedMount == null) {
          throw new EpicStoreException("not mounted: " + canonicalDir);
        }
        mountedDirs = CollectionUtils.toImmutableList(mountMap.keySet());
        
        canonicalMountMap.remove(dir);

        ImmutableListBuilder<EpicVersionReader<N, B, V, M>> allReaders =
          new ImmutableListBuilder<EpicVersionReader<N, B, V, M>>(localReaders);
        for (Mount<N, B, V, M> mount : mountMap.values()) {
          allReaders.addAll(mount.getReaders());
        }
        this.allReaders = allReaders.freeze();

        for (EpicVersionReader<N, B, V, M> reader : removedMount.getReaders()) {
          EpicCommonUtils.tryClose(instanceName, reader);
        }

      }
    } finally {
      shutdown.release();
    }
  }

  @Override
  public List<File> getMounts() {
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {
      return mountedDirs; // copy-on-change; no copying necessary
    } finally {
      shutdown.release();
    }
  }

  @Override
  public void setMountPriority(File dir, int priority) throws EpicStoreException {
    if (dir == null) throw new IllegalArgumentException("dir is null");
    if (priority < 0) throw new IllegalArgumentException("priority is negative: " + priority);
    if (!shutdown.acquire()) throw new IllegalStateException("epic store is closed");
    try {
      synchronized (mountMap) {

        dir = getCanonicalMount(dir);

        if (!mountMap.containsKey(dir)) {
          throw new EpicStoreException("not mounted: " + dir);
        }
        if (priority >= mountedDirs.size()) {
          throw new EpicStoreException("invalid priority: " + priority);
        }

        int oldPriority = mountedDirs.indexOf(dir);
        if (oldPriority < 0) {
          throw new EpicStoreException("failed to find mount: " + dir);
        }

        if (oldPriority != priority) {
          List<Mount<N, B, V, M>> mounts = new ArrayList<Mount<N, B, V, M>>(mountMap.values());
          mounts.add(priority, mounts.remove(oldPriority)); // delete mount at oldPriority and re-insert at priority

          // LinkedHashMap order can only be changed by reinserting the entries, so the map is
          // cleared and refilled in the new order.
          mountMap.clear();
          for (Mount<N, B, V, M> mount : mounts) {
            // Each key comes from Mount.getStoreDir(), which is the canonical directory recorded
            // at mount time.
            mountMap.put(mount.getStoreDir(), mount);
          }
          mountedDirs = CollectionUtils.toImmutableList(mountMap.keySet());

          ImmutableListBuilder<EpicVersionReader<N, B, V, M>> allReaders =
            new ImmutableListBuilder<EpicVersionReader<N, B, V, M>>(localReaders);
          for (Mount<N, B, V, M> mount : mounts) {
            allReaders.addAll(mount.getReaders());
          }
          this.allReaders = allReaders.freeze();

        }

      }
    } catch (Exception e) {
      throw new EpicStoreException("failed to set mount priority", e);
    } finally {
      shutdown.release();
    }
  }

  @Override
  public CacheStats getMetaIndexCacheStats() {
    return metaIndexCacheGroup.getCacheStats();
  }

  @Override
  public CacheStats getIndexCacheStats() {
    return indexCacheGroup.getCacheStats();
  }

  @Override
  public CacheStats getUnitBandCacheStats() {
    return unitBandCacheGroup.getCacheStats();
  }

  @Override
  public void close() {
    if (shutdown.shutdown()) {
      try {
        // wait for activity to cease
        shutdown.waitForShutdown();

        // cancel the query permits check task
        if (checkQueryPermitsTask != null) {
          checkQueryPermitsTask.cancel(false);
        }

        // close iterators
        trackedIterators.dispose();

        // unregister jmx beans
        jmxDomain.dispose();

        // close all readers, including those in mounted stores
        for (EpicVersionReader<N, B, V, M> reader : allReaders) {
          EpicCommonUtils.tryClose(instanceName, reader);
        }
    
        // close writer
        EpicCommonUtils.tryClose(instanceName, writer);
    
        // delete files on close
        synchronized (filesToDelete) {
          // The return value is ignored here. Files still undeleted after this pass are marked for
          // deletion when the JVM exits.
          deleteFiles();
          for (File file : filesToDelete) {
            file.deleteOnExit();
          }
        }
      } finally {
        // release exclusive lock on store dir
        exclusiveDataDir.release();
      }
    }
  }

  /**
   * Copies flat into backupDir by file name and stops at the first IOException, so later files in
   * the list are not copied.
   */
  private static void backupFiles(List<File> files, File backupDir) throws IOException {
    if (files == null) throw new IllegalArgumentException("files is null");
    for (File file : files) {
      FileUtils.copyFile(file, new File(backupDir, file.getName()));
    }
  }

  /**
   * Tries each file once right away and queues only the failures. Each call that has failures
   * schedules its own DeleteFilesTask, so several tasks can be pending at once; they share the
   * queue under its lock.
   */
  private void deleteFilesWithAsyncRetry(List<File> files) {
    if (files == null) throw new IllegalArgumentException("files is null");

    List<File> filesToDelete = new ArrayList<File>();
    for (File file : files) {
      if (!file.delete()) {
        filesToDelete.add(file);
      }
    }
    if (!filesToDelete.isEmpty()) {
      LOGGER.warn(String.format("[%s] failed to delete %,d files; will retry periodically",
        instanceName, filesToDelete.size()));
      synchronized (this.filesToDelete) {
        this.filesToDelete.addAll(filesToDelete);
        scheduler.schedule(new DeleteFilesTask(), DELETE_FILES_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Runs deleteFiles and reschedules itself one interval later while files remain. After shutdown
   * it stops, leaving the rest to close().
   */
  private class DeleteFilesTask implements Runnable {
    @Override
    public void run() {
      if (!shutdown.isShutDown() && !deleteFiles()) {
        scheduler.schedule(this, DELETE_FILES_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * Drops entries that no longer exist or delete now, and warns if any remain. Returns true only
   * when the queue is empty, which tells DeleteFilesTask to stop.
   */
  private boolean deleteFiles() {
    synchronized (filesToDelete) {
      for (Iterator<File> iter = filesToDelete.iterator(); iter.hasNext(); ) {
        File file = iter.next();
        if (!file.exists() || file.delete()) {
          iter.remove();
        }
      }
      if (!filesToDelete.isEmpty()) {
        LOGGER.warn(String.format("[%s] failed to delete %,d files; will retry periodically",
          instanceName, filesToDelete.size()));
      }
      return filesToDelete.isEmpty(); // done?
    }
  }

  /**
   * Pairs a mounted store's canonical directory with its readers. The constructor rejects an empty
   * reader list, matching the check in mount(), and keeps an immutable list of the readers.
   */
  private static class Mount<N, B, V, M> {

    private final File storeDir;
    private final ImmutableList<EpicVersionReader<N, B, V, M>> readers;

    public Mount(File storeDir, List<EpicVersionReader<N, B, V, M>> readers) {
      if (storeDir == null) throw new IllegalArgumentException("storeDir is null");
      if (readers == null) throw new IllegalArgumentException("readers is null");
      if (readers.isEmpty()) throw new IllegalArgumentException("list of readers must not be empty");
      this.storeDir = storeDir;
      this.readers = CollectionUtils.toImmutableList(readers);
    }

    public File getStoreDir() {
      return storeDir;
    }

    public List<EpicVersionReader<N, B, V, M>> getReaders() {
      return readers;
    }

  }

}
