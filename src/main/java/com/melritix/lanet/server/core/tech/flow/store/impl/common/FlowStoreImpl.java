/*
 * Stores incoming flow packets in one local directory and answers time-range queries over that
 * directory and over any number of mounted external store directories. Writes go to a single
 * version writer, which is also the first local reader. Each query picks a reader list by data
 * source and, when several readers apply, combines their answers: earliest start, latest end, a
 * set union of paths, or merged segment iterators. The reader lists are immutable snapshots in
 * volatile fields, rebuilt under the mountMap lock by mount, unmount and priority changes, so
 * queries read them without locking.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.google.common.cache.CacheStats;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.FilteredResourceIterator;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.LimitResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.ExclusiveDataDir;
import com.melritix.commons.io.ExclusiveDataDirException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.management.JmxDomain;
import com.melritix.commons.monitor.TaskMonitor;
import com.melritix.commons.monitor.util.MonitorResourceIterator;
import com.melritix.epic.BackupFailedException;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryTracer;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.monitor.Monitors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concurrency rests on separate guards: volatile immutable reader lists for queries, the mountMap
 * monitor for all mount bookkeeping, the filesToDelete monitor for the deletion retry set, and
 * backupLock for backup(). Most public operations also hold a shutdown permit for their whole run
 * so close() can wait for them.
 */
@ThreadSafe
public class FlowStoreImpl extends AbstractFlowStore {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Delay before a DeleteFilesTask runs and between its retries: 60,000 ms, one minute.
     */
    private static final long DELETE_FILES_INTERVAL_MILLIS = 60_000L;

    /**
     * Every monitored method tests this constant both before task.start and in its finally block
     * before task.stop, so task is set whenever stop is reached.
     */
    private static final boolean ENABLE_MONITORING = true;

    /**
     * Used by the one- and two-argument constructors; the shorter constructors also default the
     * magic number to 0 and the instance name to DEFAULT_INSTANCE_NAME.
     */
    private static final FlowStoreVersionDesc DEFAULT_VERSIONS = FlowStoreVersions.ALL_AVAILABLE;
    private static final String DEFAULT_INSTANCE_NAME = "FlowStore";

    private final FlowStoreConfig flowStoreConfig;
    private final File storeDir;
    private final FlowStoreVersionDesc versions;
    /**
     * Passed unchanged to reader creation for the local store and for each mount, and to the
     * isStoreDir check in isMountable.
     */
    private final int dataMagicNumber;

    /**
     * Three cache groups built once in the constructor and passed to reader creation both for the
     * local store and for every mount, so local and mounted readers share them; the get*CacheStats
     * methods report on them.
     */
    private final MetaIndexCacheGroup metaIndexCacheGroup;
    private final IndexCacheGroup indexCacheGroup;
    private final UnitBandCacheGroup unitBandCacheGroup;

    /**
     * Same object as the first element of localReaders, cast to the writer type; inserts and
     * segment or file closing go through it, while reads reach it as an ordinary local reader.
     */
    private final FlowStoreVersionWriter writer;

    /** Immutable list of readers for the local store. */
    private final ImmutableList<FlowStoreVersionReader> localReaders;

    /** Immutable list of readers for mounted external stores. */
    private volatile ImmutableList<FlowStoreVersionReader> mountReaders;

    /** Reader lists per mount. */
    private final Map<File, ImmutableList<FlowStoreVersionReader>> mountReaderMap = new ConcurrentHashMap<>();

    /** Immutable list of readers for local store and external stores; changed with synchronization on mountMap */
    private volatile ImmutableList<FlowStoreVersionReader> allReaders;

    /**
     * Mounts; key is the canonical mounted directory (File). Accesses must be synchronized on mountMap.
     */
    @GuardedBy("self")
    private final Map<File, Mount> mountMap = new LinkedHashMap<>();

    /**
     * Map from non-canonical mounted directories to canonical directories.
     */
    @GuardedBy("mountMap")
    private final Map<File, File> canonicalMountMap = new HashMap<>();

    /** Immutable list of mounted store directories; same order as read priorities. */
    private volatile ImmutableList<File> mountedDirs = CollectionUtils.emptyImmutableList();

    /**
     * Holds the store directory for this process alone; released at the end of close(), or by the
     * constructor when reader creation fails.
     */
    private final ExclusiveDataDir exclusiveDataDir;

    private final String instanceName;
    private final JmxDomain jmxDomain;
    private final Monitors monitors;

    /**
     * Listeners receive MOUNTS_CHANGED events through this dispatcher's proxy; it is closed in
     * close().
     */
    private final EventDispatcher<FlowStoreListener> eventDispatcher = new EventDispatcher<>(FlowStoreListener.class);

    /**
     * Shared scheduler on which DeleteFilesTask instances are queued; it is not owned by this
     * store, so close() does not shut it down.
     */
    private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Files a purge could not delete; filled by deleteFilesWithAsyncRetry and drained by
     * deleteFiles, both under this set's monitor. Whatever remains at close is marked
     * deleteOnExit.
     */
    @GuardedBy("self")
    private final Set<File> filesToDelete = new HashSet<>();

    /**
     * Makes concurrent backup() calls run one after another; purge-time backups do not take it.
     */
    private final Object backupLock = new Object();
    /**
     * Destination for copies of purged files, or null for none. Each purge reads it once into a
     * local, so a concurrent backupBeforePurge call cannot change the directory partway through a
     * purge.
     */
    private volatile File backupBeforePurgeDir;

    /**
     * Delegating constructors fill in defaults step by step until the full constructor is reached.
     */
    public FlowStoreImpl(File storeDir) throws FlowStoreException {
        this(new FlowStoreConfig(storeDir));
    }

    public FlowStoreImpl(FlowStoreConfig flowStoreConfig) throws FlowStoreException {
        this(flowStoreConfig, DEFAULT_VERSIONS);
    }

    public FlowStoreImpl(FlowStoreConfig flowStoreConfig, FlowStoreVersionDesc versions) throws FlowStoreException {
        this(flowStoreConfig, versions, 0);
    }

    public FlowStoreImpl(FlowStoreConfig flowStoreConfig, FlowStoreVersionDesc versions, int dataMagicNumber) throws FlowStoreException {
        this(flowStoreConfig, versions, dataMagicNumber, DEFAULT_INSTANCE_NAME);
    }

    /**
     * Opens the store in order: argument checks, JMX setup, canonical directory, directory
     * creation, exclusive lock, caches, readers, then publication of the initial reader lists.
     */
    public FlowStoreImpl(FlowStoreConfig flowStoreConfig, FlowStoreVersionDesc versions, int dataMagicNumber, String instanceName) throws FlowStoreException {
        super(instanceName, flowStoreConfig.getMaxQueryAgeMillis(), flowStoreConfig.getMaxConcurrentQueries());

        if (flowStoreConfig == null) {
            throw new IllegalArgumentException("flowStoreConfig is null");
        }

        if (versions == null) {
            throw new IllegalArgumentException("versions is null");
        }

        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }

        // Rejects a configuration whose compressor is not a block compressor, reporting its
        // compression type id.
        if (!flowStoreConfig.getCompressor().isBlockCompressor()) {
            throw new FlowStoreException("block compressor required; not a block compressor: " + flowStoreConfig.getCompressor().getCompressionTypeId());
        }

        // Start time for the initialization duration logged at the end.
        final long startMillis = System.currentTimeMillis();

        this.versions = versions;
        this.dataMagicNumber = dataMagicNumber;
        this.flowStoreConfig = flowStoreConfig;
        this.instanceName = instanceName;

        // The monitors registered here are the TaskMonitor objects the ENABLE_MONITORING blocks
        // start and stop.
        jmxDomain = FlowStoreCommonUtils.createJmxDomain(instanceName);
        monitors = FlowStoreCommonUtils.registerMonitors(jmxDomain, instanceName);

        // initialization -- look out for exceptions

        try {
            // The canonical form is what mount() and isMountable() compare against, so the active
            // store cannot be mounted under another spelling such as a relative path or link.
            storeDir = flowStoreConfig.getStoreDir().getCanonicalFile();
        } catch (IOException ioe) {
            throw new FlowStoreException("failed to initialize flow store", ioe);
        }

        try {
            // Creates the store directory when absent; any failure becomes a FlowStoreException
            // naming the directory.
            FileUtils.ensureDir(storeDir, true);
        } catch (Exception e) {
            throw new FlowStoreException("failed to create or access flow store directory: " + storeDir, e);
        }

        // A lock conflict is reported as the store being opened by another process; other I/O
        // errors keep their cause.
        try {
            exclusiveDataDir = new ExclusiveDataDir(storeDir);
        } catch (ExclusiveDataDirException edde) {
            throw new FlowStoreException("flow store is already opened by another process: " + storeDir);
        } catch (IOException ioe) {
            throw new FlowStoreException("failed to initialize flow store", ioe);
        }

        final boolean recordCacheStats = flowStoreConfig.isRecordCacheStats();

        // Cache limits and stat recording come from the configuration.
        metaIndexCacheGroup = new MetaIndexCacheGroup(flowStoreConfig.getMaxMetaIndexCacheSize(), 1, recordCacheStats);
        indexCacheGroup = new IndexCacheGroup(flowStoreConfig.getMaxIndexCacheSize(), 1, recordCacheStats);
        unitBandCacheGroup = new UnitBandCacheGroup(flowStoreConfig.getMaxUnitExporterCacheSize(), recordCacheStats);

        // Tracks whether reader creation finished; if createReaders or the cast below throws, the
        // finally block disposes the JMX domain and releases the directory lock, the nested try
        // making release run even when dispose throws.
        boolean readersCreated = false;
        try {
            final ImmutableList<FlowStoreVersionReader> writerReaders = FlowStoreCommonUtils.createReaders(instanceName,
                    flowStoreConfig, versions, dataMagicNumber, false, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup,
                    jmxDomain.subContext("Local Data"), packetErrorHandler);

            // Takes the writer from index 0, so createReaders must place a FlowStoreVersionWriter
            // first or this cast throws ClassCastException. The full list, writer included,
            // becomes the local readers.
            writer = (FlowStoreVersionWriter) writerReaders.get(0);
            localReaders = writerReaders;
            readersCreated = true;
        } finally {
            if (!readersCreated) {
                try {
                    jmxDomain.dispose();
                } finally {
                    exclusiveDataDir.release();
                }
            }
        }

        // Initial publication under mountMap, the same lock mount and unmount use when replacing
        // these lists; with no mounts, allReaders is the local list itself.
        synchronized (mountMap) {
            mountReaders = CollectionUtils.emptyImmutableList();
            allReaders = localReaders;
        }

        // Elapsed seconds are logged with one decimal, e.g. 2,350 ms is shown as 2.4 s.
        final long elapsedMillis = (System.currentTimeMillis() - startMillis);
        LOGGER.info(String.format("[%s] Initialized store at \"%s\" in %,.1f s", instanceName, storeDir, elapsedMillis / 1000.0));
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Null listeners are rejected here rather than left to the dispatcher.
     */
    @Override
    public void addFlowStoreListener(FlowStoreListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeFlowStoreListener(FlowStoreListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        eventDispatcher.removeListener(listener);
    }

    /**
     * Called by mount, unmount and setMountPriority while they still hold the mountMap lock.
     */
    private void fireMountsChangedEvent() {
        fireEvent(new FlowStoreEvent(FlowStoreEvent.Type.MOUNTS_CHANGED));
    }

    /**
     * Sends the event to all registered listeners through the dispatcher's proxy object.
     */
    private void fireEvent(FlowStoreEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }

        eventDispatcher.getDispatchingProxy().flowStoreEvent(event);
    }

    /**
     * Copies the caller's list before the writer sees it, so the caller may change or reuse its
     * list afterwards. Throws IllegalStateException once close has begun, because no shutdown
     * permit is granted then.
     */
    @Override
    public void insertPackets(List<RawFlowPacket> packets, ExporterPacketErrorHandler packetErrorHandler) throws FlowStoreException {
        if (packets == null) {
            throw new IllegalArgumentException("packets is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        packets = new ArrayList<>(packets);

        try {
            TaskMonitor task = null;
            Object taskData = null;
            long taskId = 0L;

            if (ENABLE_MONITORING) {
                task = monitors.insertPackets;
                // The packet count is the task data reported to the insert monitor.
                taskData = packets.size();
                taskId = task.start(taskData);
            }

            try {
                writer.insertPackets(packets, packetErrorHandler);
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
     * Earliest packet time over the selected readers. A single reader's answer is returned as is;
     * otherwise null answers are skipped and the smallest value wins, e.g. readers answering 500,
     * null and 300 give 300. An empty reader list, such as an unknown mount, gives null.
     */
    @Override
    protected Long queryPacketRangeStartImpl(DataSource dataSource, Path<String> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        final List<FlowStoreVersionReader> readers = getReaders(dataSource);
        if (readers.size() == 1) {
            return readers.get(0).queryPacketRangeStart(nodePath, recurseNodes, queryTracer);
        } else {
            Long start = null;
            for (FlowStoreVersionReader reader : readers) {
                final Long nextStart = reader.queryPacketRangeStart(nodePath, recurseNodes, queryTracer);
                if (nextStart != null && (start == null || nextStart < start)) {
                    start = nextStart;
                }
            }
            return start;
        }
    }

    /**
     * Latest packet time over the selected readers, the mirror of the start query: readers
     * answering 500, null and 300 give 500, and an empty reader list gives null.
     */
    @Override
    protected Long queryPacketRangeEndImpl(DataSource dataSource, Path<String> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        final List<FlowStoreVersionReader> readers = getReaders(dataSource);
        if (readers.size() == 1) {
            return readers.get(0).queryPacketRangeEnd(nodePath, recurseNodes, queryTracer);
        } else {
            Long end = null;
            for (FlowStoreVersionReader reader : readers) {
                final Long nextEnd = reader.queryPacketRangeEnd(nodePath, recurseNodes, queryTracer);
                if (nextEnd != null && (end == null || nextEnd > end)) {
                    end = nextEnd;
                }
            }
            return end;
        }
    }

    /**
     * Node paths seen between startMillis and endMillis. An empty window returns an empty list
     * before monitoring starts; with several readers the paths are collected in a HashSet, so
     * duplicates across stores appear once and the result order is unspecified.
     */
    @Override
    protected List<Path<String>> queryNodesImpl(DataSource dataSource, Path<String> nodePath, long startMillis, long endMillis, TimeFilter timeFilter,
            boolean recurseNodes, FlowStoreQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        } else if (startMillis == endMillis) {
            return CollectionUtils.emptyImmutableList(); // avoid churning performance counters
        }

        TaskMonitor task = null;
        Object taskData = null;
        long taskId = 0L;

        if (ENABLE_MONITORING) {
            task = monitors.queryNodePaths;
            taskData = new ImmutableTriple<>(nodePath, startMillis, endMillis);
            taskId = task.start(taskData);
        }

        try {
            final List<FlowStoreVersionReader> readers = getReaders(dataSource);
            if (readers.size() == 1) {
                return readers.get(0).queryNodePaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
            } else {
                final Set<Path<String>> bandPaths = new HashSet<>();
                for (FlowStoreVersionReader reader : readers) {
                    bandPaths.addAll(reader.queryNodePaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
                }
                return new ArrayList<>(bandPaths);
            }
        } finally {
            if (ENABLE_MONITORING) {
                task.stop(taskId, taskData);
            }
        }
    }

    /**
     * Band paths for the window, combined like node paths: one reader answers directly, several
     * are merged through a HashSet, so a band present in both the local store and a mount is
     * listed once in no set order.
     */
    @Override
    protected List<BandPath<String, ExporterId>> queryBandPathsImpl(DataSource dataSource, Path<String> nodePath, long startMillis, long endMillis,
            TimeFilter timeFilter, boolean recurseNodes, FlowStoreQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        } else if (startMillis == endMillis) {
            return CollectionUtils.emptyImmutableList(); // avoid churning performance counters
        }

        TaskMonitor task = null;
        Object taskData = null;
        long taskId = 0L;

        if (ENABLE_MONITORING) {
            task = monitors.queryBandPaths;
            taskData = new ImmutableTriple<>(nodePath, startMillis, endMillis);
            taskId = task.start(taskData);
        }

        try {
            final List<FlowStoreVersionReader> readers = getReaders(dataSource);

            if (readers.size() == 1) {
                return readers.get(0).queryBandPaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer);
            } else {
                final Set<BandPath<String, ExporterId>> bandPaths = new HashSet<>();
                for (FlowStoreVersionReader reader : readers) {
                    bandPaths.addAll(reader.queryBandPaths(nodePath, startMillis, endMillis, timeFilter, recurseNodes, queryTracer));
                }
                return new ArrayList<>(bandPaths);
            }

        } finally {
            if (ENABLE_MONITORING) {
                task.stop(taskId, taskData);
            }
        }
    }

    /**
     * Segment query with a reverse option. If nothing is selected and includeAll is false the
     * result is empty; includeAll skips filter() entirely, so templateFilter and the four include
     * flags are then ignored.
     */
    @Override
    protected ResourceIterator<ExporterSegment> queryExporterSegmentsImpl(DataSource dataSource, BandPath<String, ExporterId> bandPath, long startMillis,
            long endMillis, TimeFilter timeFilter, TemplateFilter templateFilter,
            boolean includeFlowTemplates, boolean includeFlowRecords,
            boolean includeOptionsTemplates, boolean includeOptionsRecords, boolean includeAll,
            boolean reverse, FlowStoreQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        if (!includeFlowTemplates && !includeFlowRecords &&
                !includeOptionsTemplates && !includeOptionsRecords && !includeAll) {
            return CollectionUtils.emptyResourceIterator();
        }

        // The private reverse-aware overload does the reader selection and merging.
        ResourceIterator<ExporterSegment> exporterSegmentIterator = queryExporterSegmentsImpl2(dataSource, bandPath, startMillis, endMillis, timeFilter, reverse, queryTracer);
        if (!includeAll) {
            exporterSegmentIterator = FlowStoreImpl.filter(exporterSegmentIterator, templateFilter,
                    includeFlowTemplates, includeFlowRecords,
                    includeOptionsTemplates, includeOptionsRecords);
        }

        // only monitor _after_ creating the iterator
        Object taskData = new ImmutableTriple<>(bandPath, new ImmutablePair<>(startMillis, endMillis), reverse);
        // Records the query once, then wraps the iterator so its use is reported to the
        // next-element monitor with the same task data.
        monitors.exporterSegmentsIterator.record(taskData);
        exporterSegmentIterator = new MonitorResourceIterator<>(exporterSegmentIterator, monitors.exporterSegmentsIteratorNext, taskData);

        return exporterSegmentIterator;
    }

    /**
     * Segment query with the per-reader fallback options. Unlike the reverse variant there is no
     * includeAll, so the result always passes through filter(), which returns the iterator
     * unwrapped when all four kinds are wanted and no template filter is given.
     */
    @Override
    protected ResourceIterator<ExporterSegment> queryExporterSegmentsImpl2(DataSource dataSource, BandPath<String, ExporterId> bandPath, long startMillis,
            long endMillis, TimeFilter timeFilter, TemplateFilter templateFilter,
            boolean includeFlowTemplates, boolean includeFlowRecords,
            boolean includeOptionsTemplates, boolean includeOptionsRecords,
            boolean usePrecedingSegmentIfNoMatchingSegments,
            boolean preserveLastSegmentPerMount, FlowStoreQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        if (!includeFlowTemplates && !includeFlowRecords &&
                !includeOptionsTemplates && !includeOptionsRecords) {
            return CollectionUtils.emptyResourceIterator();
        }

        // The private fallback overload yields a forward, merged iterator; filter() then drops
        // segments that cannot hold the requested kinds.
        ResourceIterator<ExporterSegment> exporterSegmentIterator = FlowStoreImpl.filter(queryExporterSegmentsImpl2(dataSource, bandPath, startMillis, endMillis,
                timeFilter, usePrecedingSegmentIfNoMatchingSegments, preserveLastSegmentPerMount, queryTracer),
                templateFilter,
                includeFlowTemplates, includeFlowRecords,
                includeOptionsTemplates, includeOptionsRecords);

        // only monitor _after_ creating the iterator
        final ArrayList<Serializable> taskData = new ArrayList<>(Arrays.asList(
                bandPath,
                new ImmutablePair<>(startMillis, endMillis),
                usePrecedingSegmentIfNoMatchingSegments,
                preserveLastSegmentPerMount
        ));

        // The query is recorded once with its task data list, and the returned iterator is wrapped
        // for per-element monitoring with the same data.
        monitors.exporterSegmentsIterator.record(taskData);
        exporterSegmentIterator = new MonitorResourceIterator<>(exporterSegmentIterator, monitors.exporterSegmentsIteratorNext, taskData);

        return exporterSegmentIterator;
    }

    /**
     * Keeps a segment when at least one requested kind passes that segment's maybeHas* check for
     * the template filter. Example: only includeFlowRecords set keeps segments whose
     * maybeHasFlowDataRecord(templateFilter) is true. With all four kinds and no filter nothing
     * can be excluded, so the iterator is returned without a wrapper.
     */
    private static ResourceIterator<ExporterSegment> filter(ResourceIterator<ExporterSegment> exporterSegmentIterator, TemplateFilter templateFilter,
            boolean includeFlowTemplates, boolean includeFlowRecords,
            boolean includeOptionsTemplates, boolean includeOptionsRecords) {
        if (exporterSegmentIterator == null) {
            throw new IllegalArgumentException("exporterSegmentIterator is null");
        }

        if (includeFlowTemplates && includeFlowRecords && includeOptionsTemplates && includeOptionsRecords && templateFilter == null) {
            return exporterSegmentIterator;
        }

        return new FilteredResourceIterator<>(
                exporterSegmentIterator,
                exporterSegment ->
                        (includeFlowTemplates && exporterSegment.maybeHasFlowTemplateRecord(templateFilter)) ||
                        (includeFlowRecords && exporterSegment.maybeHasFlowDataRecord(templateFilter)) ||
                        (includeOptionsTemplates && exporterSegment.maybeHasOptionsTemplateRecord(templateFilter)) ||
                        (includeOptionsRecords && exporterSegment.maybeHasOptionsDataRecord(templateFilter))
        );
    }

    /**
     * Opens one segment iterator per selected reader and merges them in the requested direction
     * with preserve-last-segment off; one reader is queried directly with no merge.
     */
    private ResourceIterator<ExporterSegment> queryExporterSegmentsImpl2(DataSource dataSource, BandPath<String, ExporterId> bandPath,
            long startMillis, long endMillis, TimeFilter timeFilter, boolean reverse, FlowStoreQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        } else if (startMillis == endMillis) {
            // An empty window yields an empty iterator before any reader is touched.
            return CollectionUtils.emptyResourceIterator();
        }

        final List<FlowStoreVersionReader> readers = getReaders(dataSource);

        if (readers.size() == 1) {
            return readers.get(0).queryExporterSegments(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer);
        } else {
            final List<ResourceIterator<ExporterSegment>> iters = new ArrayList<>(readers.size());
            try {
                for (FlowStoreVersionReader reader : readers) {
                    iters.add(reader.queryExporterSegments(bandPath, startMillis, endMillis, reverse, timeFilter, queryTracer));
                }
                // If opening any reader's iterator or the merge throws, every iterator opened so
                // far is disposed before the exception is rethrown. Rethrowing the caught
                // Exception compiles because the try body throws only unchecked exceptions.
                return FlowStoreCommonUtils.mergeExporterSegments(instanceName, iters, false, reverse);
            } catch (Exception e) {
                // don't need to remove finished iterator instances; they are disposed after closing; so disposing again is a NO_OP
                for (ResourceIterator<ExporterSegment> iter: iters) {
                    iter.dispose();
                }
                throw e;
            }
        }
    }

    /**
     * Maps a data source to its reader list. ALL, LOCAL and ALL_MOUNTS return the current volatile
     * snapshots, read without locking. MOUNT treats the key as a File, resolves it to a canonical
     * directory under the mountMap lock, and returns an empty list when that directory is not
     * mounted, so queries on it find nothing.
     */
    private List<FlowStoreVersionReader> getReaders(DataSource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        switch (dataSource.getDataSourceType()) {
        case ALL:
            return allReaders;

        case LOCAL:
            return localReaders;

        case ALL_MOUNTS:
            return mountReaders;

        case MOUNT:
            final File mountDir;
            synchronized (mountMap) {
                mountDir = getCanonicalMount((File) dataSource.getKey());
            }
            return mountReaderMap.getOrDefault(mountDir, CollectionUtils.emptyImmutableList());

        default:
            throw new RuntimeException("unhandled data source: " + dataSource);
        }
    }

    /**
     * Like the reverse overload but always forward, and each reader may fall back to its segment
     * just before the window. preserveLastSegmentPerMount is passed to the merge only; a single
     * reader needs no merge.
     */
    private ResourceIterator<ExporterSegment> queryExporterSegmentsImpl2(DataSource dataSource, BandPath<String, ExporterId> bandPath,
            long startMillis, long endMillis, TimeFilter timeFilter, boolean usePrecedingSegmentIfNoMatchingSegments,
            boolean preserveLastSegmentPerMount, FlowStoreQueryTracer queryTracer) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }

        if (bandPath == null) {
            throw new IllegalArgumentException("exporbandPathterId is null");
        }

        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        } else if (startMillis == endMillis) {
            return CollectionUtils.emptyResourceIterator();
        }

        final List<FlowStoreVersionReader> readers = getReaders(dataSource);

        if (readers.size() == 1) {
            return queryExporterSegments(readers.get(0), bandPath, startMillis, endMillis, timeFilter, usePrecedingSegmentIfNoMatchingSegments, queryTracer);
        } else {
            final List<ResourceIterator<ExporterSegment>> iters = new ArrayList<>(readers.size());
            try {
                for (FlowStoreVersionReader reader : readers) {
                    iters.add(queryExporterSegments(reader, bandPath, startMillis, endMillis, timeFilter, usePrecedingSegmentIfNoMatchingSegments, queryTracer));
                }
                // On failure, iterators already opened are disposed before the exception
                // propagates.
                return FlowStoreCommonUtils.mergeExporterSegments(instanceName, iters, preserveLastSegmentPerMount, false);
            } catch (Exception e) {
                // don't need to remove finished iterator instances; they are disposed after closing; so disposing again is a NO_OP
                for (ResourceIterator<ExporterSegment> iter: iters) {
                    iter.dispose();
                }
                throw e;
            }
        }
    }

    /**
     * Forward query on one reader. If the window has no segments and fallback is wanted, the empty
     * iterator is replaced by a reverse query over the range ending at startMillis, limited to one
     * element, giving the nearest segment before the window. Example: window 1000 to 2000 with
     * nothing in it queries Long.MIN_VALUE to 1000 in reverse and keeps only the first result.
     */
    private ResourceIterator<ExporterSegment> queryExporterSegments(FlowStoreVersionReader reader, BandPath<String, ExporterId> bandPath,
            long startMillis, long endMillis, TimeFilter timeFilter, boolean usePrecedingSegmentIfNoMatchingSegments,
            FlowStoreQueryTracer queryTracer) {
        if (reader == null) {
            throw new IllegalArgumentException("reader is null");
        }

        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        } else if (startMillis == endMillis) {
            return CollectionUtils.emptyResourceIterator();
        }

        ResourceIterator<ExporterSegment> exporterSegmentIterator = reader.queryExporterSegments(
                bandPath, startMillis, endMillis, false, timeFilter,
                queryTracer);
        // hasNext() on the forward iterator decides whether the fallback query runs at all.
        if (usePrecedingSegmentIfNoMatchingSegments && !exporterSegmentIterator.hasNext()) {
            // The fallback ends at the window start. The reverse query passes no time filter, so
            // the filter cannot hide the fallback segment.
            final long end = startMillis;
            exporterSegmentIterator = new LimitResourceIterator<>(reader.queryExporterSegments(
                    bandPath, Long.MIN_VALUE, end, true, null, queryTracer), 1);
        }

        return exporterSegmentIterator;
    }

    /**
     * Size of everything under the store directory, measured recursively on disk rather than
     * through the readers, so mounted stores are not counted.
     */
    @Override
    public long getStoredSize() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            TaskMonitor task = null;
            Object taskData = null;
            long taskId = 0L;

            if (ENABLE_MONITORING) {
                task = monitors.getStoredSize;
                taskId = task.start(taskData);
            }

            try {
                // The monitor for this call carries no task data.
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

    /**
     * Sums what each local reader reports as purgeable; mounted stores are not included.
     */
    @Override
    public long getPurgeableStoredSize() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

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

                for (FlowStoreVersionReader reader : localReaders) {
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

    /**
     * Copies the files each local reader lists for backup into backupDir, all into the same
     * directory by file name. A file that vanished before its copy is skipped; any other I/O error
     * stops the backup with a FlowStoreException, leaving copies already made in place.
     */
    @Override
    public void backup(File backupDir) throws FlowStoreException {
        if (backupDir == null) {
            throw new IllegalArgumentException("backupDir is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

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
                // Held for the whole copy loop, so a second backup waits until this one ends.
                synchronized (backupLock) {
                    FileUtils.ensureDir(backupDir, true);

                    for (FlowStoreVersionReader reader : localReaders) {
                        for (File file : reader.backup()) {
                            try {
                                FileUtils.copyFile(file, new File(backupDir, file.getName()));
                            } catch (FileNotFoundException fnfe) {
                                // ignore -- another thread must have deleted the file just in time
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                throw new FlowStoreException("backup failed", ioe);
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
     * Sets or clears the directory that later purges copy files into. The directory is created
     * now, so an unusable path fails in this call; a null argument turns purge backups off.
     */
    @Override
    public void backupBeforePurge(File backupDir) throws FlowStoreException {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            LOGGER.info(String.format("[%s] backup-before-purge to %s", instanceName, backupDir));

            if (backupDir != null) {
                FileUtils.ensureDir(backupDir, true);
                backupBeforePurgeDir = backupDir;
            } else {
                backupBeforePurgeDir = null;
            }
        } catch (Exception e) {
            throw new FlowStoreException("failed to configure backup-before-purge", e);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Each local reader purges data before endTimeMillis and returns the files it released; those
     * files are copied to the backup directory when one is set and then deleted. A backup failure
     * is only noted: purging and deletion continue for every reader, and one
     * BackupFailedException, wrapped in FlowStoreException, is thrown at the end.
     */
    @Override
    public void purgeBefore(long endTimeMillis) throws FlowStoreException {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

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
                boolean backupFailed = false;

                final File backupDir = backupBeforePurgeDir;
                if (backupDir != null) {
                    try {
                        // A backup directory that cannot be created is recorded as a backup
                        // failure rather than stopping the purge.
                        FileUtils.ensureDir(backupDir, true);
                    } catch (Exception e) {
                        backupFailed = true;
                    }
                }

                for (FlowStoreVersionReader reader : localReaders) {
                    final List<File> files = reader.purgeBefore(endTimeMillis);

                    if (backupDir != null) {
                        try {
                            backupFiles(instanceName, files, backupDir);
                        } catch (Exception e) {
                            backupFailed = true;
                        }
                    }

                    // Files that cannot be deleted now are retried later on the scheduler.
                    deleteFilesWithAsyncRetry(files);
                }

                if (backupFailed) {
                    throw new BackupFailedException("failed to back up one or more files before purge");
                }
            } catch (Exception e) {
                throw new FlowStoreException("failed to purge", e);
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
     * Purges about sizeBytes of the oldest local data, one reader after another, until the budget
     * is used. A negative size does nothing. Unlike purgeBefore, a backup directory that cannot be
     * created aborts the call before any reader purges.
     */
    @Override
    public void purgeOldest(long sizeBytes) throws FlowStoreException {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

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
                if (sizeBytes >= 0) {
                    final File backupDir = backupBeforePurgeDir;
                    if (backupDir != null) {
                        FileUtils.ensureDir(backupDir, true);
                    }

                    boolean backupFailed = false;

                    for (FlowStoreVersionReader reader : localReaders) {
                        // Each reader receives the budget still remaining after the readers before
                        // it.
                        final List<File> files = reader.purgeOldest(sizeBytes);

                        // Lengths are subtracted before the files are deleted; after deletion
                        // File.length() would report 0. Example: a 100 MB budget and a first
                        // reader returning 120 MB of files leaves -20 MB, so the loop stops and
                        // later readers are not asked.
                        for (File file : files) {
                            sizeBytes -= file.length();
                        }

                        if (backupDir != null) {
                            try {
                                backupFiles(instanceName, files, backupDir);
                            } catch (Exception e) {
                                backupFailed = true;
                            }
                        }

                        deleteFilesWithAsyncRetry(files);

                        if (sizeBytes <= 0L) {
                            break;
                        }
                    }

                    // Reported only after every needed reader has purged and deleted its files, so
                    // a backup failure does not keep space from being freed.
                    if (backupFailed) {
                        throw new EpicStoreException("failed to back up one or more files before purge");
                    }
                }
            } catch (Exception e) {
                throw new FlowStoreException("failed to purge", e);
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
     * Asks the writer to close its current segment, monitored with no task data.
     */
    @Override
    public void closeSegment() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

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

    /**
     * Asks the writer to close its current file, monitored the same way as closeSegment.
     */
    @Override
    public void closeFile() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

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
     * MOUNT MANAGEMENT
     */

    private File getCanonicalMount(File mountDir) {
        // Caller must hold the mountMap lock. A spelling recorded by mount() maps straight to its
        // canonical directory; any other is resolved with getCanonicalFile, falling back to the
        // file as given if that throws.
        File canonical = canonicalMountMap.get(mountDir);
        if (canonical == null) {
            try {
                canonical = mountDir.getCanonicalFile();
            } catch (Exception e) {
                canonical = mountDir;
            }
        }
        return canonical;
    }

    /**
     * False for the active store, for a directory already mounted, and for one that isStoreDir
     * rejects for this store's versions and magic number; the checks run in that order under the
     * mountMap lock.
     */
    @Override
    public boolean isMountable(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            synchronized (mountMap) {
                dir = getCanonicalMount(dir);

                if (dir.equals(storeDir)) {
                    return false;
                }
                if (mountMap.containsKey(dir)) {
                    return false;
                }
                if (!FlowStoreCommonUtils.isStoreDir(dir, versions, dataMagicNumber)) {
                    return false;
                }

                return true;
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Adds an external store as the lowest-priority mount. All bookkeeping and the event happen
     * under the mountMap lock, so concurrent mounts of the same directory cannot both pass the
     * already-mounted check.
     */
    @Override
    public void mount(File dir) throws FlowStoreException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            final long startMillis = System.currentTimeMillis();

            synchronized (mountMap) {
                final File canonicalDir = getCanonicalMount(dir);

                if (canonicalDir.equals(storeDir)) {
                    throw new FlowStoreException("can't mount the active store: " + canonicalDir);
                }
                if (mountMap.containsKey(canonicalDir)) {
                    throw new FlowStoreException("already mounted: " + canonicalDir);
                }

                // Readers are created from a configuration pointing at dir as given, with a null
                // JMX context and true for the flag the constructor passes as false, sharing this
                // store's caches.
                final ImmutableList<FlowStoreVersionReader> newMountReaders = FlowStoreCommonUtils
                        .createReaders(instanceName, flowStoreConfig.setStoreDir(dir),
                                versions, dataMagicNumber, true, metaIndexCacheGroup, indexCacheGroup,
                                unitBandCacheGroup, null, packetErrorHandler);

                // A directory that produces no readers is refused before any map is changed.
                if (newMountReaders.isEmpty()) {
                    throw new FlowStoreException("not a valid flow store dir: " + canonicalDir);
                }

                // mountMap keeps insertion order, so the new mount goes last and mountedDirs,
                // which copies its key order, lists it last, meaning lowest priority.
                mountMap.put(canonicalDir, new Mount(canonicalDir, newMountReaders));
                mountedDirs = CollectionUtils.toImmutableList(mountMap.keySet());

                // Records the caller's spelling so later lookups with the same spelling skip
                // getCanonicalFile.
                canonicalMountMap.put(dir, canonicalDir);
                mountReaderMap.put(canonicalDir, newMountReaders);

                // New snapshots are built from the current lists plus the new readers and then
                // published, so a query running concurrently keeps iterating the list it already
                // read.
                final ImmutableListBuilder<FlowStoreVersionReader> mountReaders = new ImmutableListBuilder<>(this.mountReaders);
                mountReaders.addAll(newMountReaders);
                this.mountReaders = mountReaders.freeze();

                final ImmutableListBuilder<FlowStoreVersionReader> allReaders = new ImmutableListBuilder<>(this.allReaders);
                allReaders.addAll(newMountReaders);
                this.allReaders = allReaders.freeze();

                fireMountsChangedEvent();
            }

            final long elapsedMillis = (System.currentTimeMillis() - startMillis);
            LOGGER.info(String.format("[%s] mounted external store at \"%s\" in %,.1f s", instanceName, dir, elapsedMillis / 1000.0));
        } catch (FlowStoreException fse) {
            throw new FlowStoreException("mount failed", fse);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Removes a mount and rebuilds both reader lists from the mounts that remain, keeping their
     * priority order.
     */
    @Override
    public void unmount(File dir) throws FlowStoreException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            synchronized (mountMap) {
                final File canonicalDir = getCanonicalMount(dir);

                // Removing and checking in one step: an unknown directory fails before any other
                // state changes.
                if (mountMap.remove(canonicalDir) == null) {
                    throw new FlowStoreException("not mounted: " + canonicalDir);
                }

                mountedDirs = CollectionUtils.toImmutableList(mountMap.keySet());

                // Only the spelling passed to this call is removed from the alias map.
                canonicalMountMap.remove(dir);

                mountReaderMap.remove(canonicalDir);

                final ImmutableListBuilder<FlowStoreVersionReader> mountReaders = new ImmutableListBuilder<>();
                for (Mount mount : mountMap.values()) {
                    mountReaders.addAll(mount.getReaders());
                }
                this.mountReaders = mountReaders.freeze();

                // All readers are rebuilt as the local readers first, then every remaining mount's
                // readers in priority order.
                final ImmutableListBuilder<FlowStoreVersionReader> allReaders = new ImmutableListBuilder<>(localReaders);
                allReaders.addAll(this.mountReaders);
                this.allReaders = allReaders.freeze();

                fireMountsChangedEvent();
            }
        } finally {
            shutdown.release();
        }
    }

    /**
     * Returns the current immutable snapshot directly; callers see mounts in priority order,
     * highest first.
     */
    @Override
    public List<File> getMounts() {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            return mountedDirs;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Moves a mount to position priority in the mount order, 0 being the first read. Example:
     * mounts A, B, C and setMountPriority(C, 0) remove C from index 2 and insert it at 0, giving
     * C, A, B; the map and both reader lists are rebuilt in that order. Any failure, including the
     * FlowStoreExceptions thrown inside, is wrapped as a priority failure.
     */
    @Override
    public void setMountPriority(File dir, int priority) throws FlowStoreException {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }

        if (priority < 0) {
            throw new IllegalArgumentException("priority is negative: " + priority);
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("flow store is closed");
        }

        try {
            synchronized (mountMap) {
                dir = getCanonicalMount(dir);

                if (!mountMap.containsKey(dir)) {
                    throw new FlowStoreException("not mounted: " + dir);
                }
                // Valid priorities run from 0 to one less than the mount count.
                if (priority >= mountedDirs.size()) {
                    throw new FlowStoreException("invalid priority: " + priority);
                }
                final int oldPriority = mountedDirs.indexOf(dir);
                if (oldPriority < 0) {
                    throw new FlowStoreException("failed to find mount: " + dir);
                }
                // Nothing is rebuilt and no event is sent when the mount already holds that
                // position.
                if (oldPriority != priority) {
                    // re-order the entire mountMap to reflect the new priority
                    final List<Mount> mounts = new ArrayList<>(mountMap.values());
                    mounts.add(priority, mounts.remove(oldPriority));
                    // LinkedHashMap cannot reorder entries in place, so it is cleared and refilled
                    // in the new order, which then drives mountedDirs and the reader lists.
                    mountMap.clear();
                    for (Mount mount : mounts) {
                        mountMap.put(mount.getStoreDir(), mount);
                    }

                    mountedDirs = CollectionUtils.toImmutableList(mountMap.keySet());

                    final ImmutableListBuilder<FlowStoreVersionReader> mountReaders = new ImmutableListBuilder<>();
                    for (Mount mount : mountMap.values()) {
                        mountReaders.addAll(mount.getReaders());
                    }
                    this.mountReaders = mountReaders.freeze();

                    final ImmutableListBuilder<FlowStoreVersionReader> allReaders = new ImmutableListBuilder<>(localReaders);
                    allReaders.addAll(this.mountReaders);
                    this.allReaders = allReaders.freeze();

                    fireMountsChangedEvent();
                }
            }
        } catch (Exception e) {
            throw new FlowStoreException("failed to set mount priority", e);
        } finally {
            shutdown.release();
        }
    }

    /**
     * The cache groups are shared with every mount, so these stats cover local and mounted reads
     * together.
     */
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

    /**
     * Only a call for which shutdown.shutdown() returns true does the work; it waits on the
     * shutdown state, then stops the permit check, events, tracked iterators and JMX before
     * closing readers. The directory lock is released in the finally block even if a step throws.
     */
    @Override
    public void close() {
        if (shutdown.shutdown()) {
            try {
                shutdown.waitForShutdown();

                if (checkQueryPermitsTask != null) {
                    checkQueryPermitsTask.cancel(false);
                }

                eventDispatcher.close();

                trackedIterators.dispose();

                jmxDomain.dispose();

                // allReaders contains the writer, as the first local reader, so it is passed to
                // tryClose here and again below.
                for (FlowStoreVersionReader reader : allReaders) {
                    FlowStoreCommonUtils.tryClose(instanceName, reader);
                }

                FlowStoreCommonUtils.tryClose(instanceName, writer);

                // One last deletion attempt under the set's lock; files that still cannot be
                // deleted are left for the JVM to remove on exit.
                synchronized (filesToDelete) {
                    deleteFiles();

                    for (File file : filesToDelete) {
                        file.deleteOnExit();
                    }
                }
            } finally {
                exclusiveDataDir.release();
            }
        }
    }

    /**
     * Copies each file into backupDir under its own name. The first copy that throws stops the
     * loop, leaving later files uncopied; the purge methods catch this and record a backup
     * failure.
     */
    private static void backupFiles(String instanceName, List<File> files, File backupDir) throws IOException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }

        if (files == null) {
            throw new IllegalArgumentException("files is null");
        }

        for (File file : files) {
            LOGGER.info(String.format("[%s] backing up to %s", instanceName, file.getName()));
            FileUtils.copyFile(file, new File(backupDir, file.getName()));
        }
    }

    /**
     * Deletes the files at once and collects those File.delete refused; if any remain they join
     * the shared retry set and a DeleteFilesTask is scheduled one interval later. Each call with
     * failures schedules its own task; overlapping tasks just take turns on the set's lock.
     */
    private void deleteFilesWithAsyncRetry(List<File> files) {
        if (files == null) {
            throw new IllegalArgumentException("files is null");
        }

        // Local list of this call's failures, distinct from the shared retry set reached through
        // this.filesToDelete.
        final List<File> filesToDelete = new ArrayList<>();

        // try to delete the files; if any file can't be deleted, remember it and try to delete it later
        for (File file : files) {
            if (!file.delete()) {
                filesToDelete.add(file);
            }
        }

        if (!filesToDelete.isEmpty()) {
            LOGGER.warn(String.format("[%s] failed to delete %,d files; will retry periodically", instanceName, filesToDelete.size()));

            synchronized (this.filesToDelete) {
                this.filesToDelete.addAll(filesToDelete);

                // schedule a task to delete the files
                scheduler.schedule(new DeleteFilesTask(), DELETE_FILES_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Task to try to delete a set of files.
     */
    private class DeleteFilesTask implements Runnable {

        /**
         * Stops rescheduling once the store is shut down or deleteFiles reports the set empty;
         * otherwise runs again after another interval.
         */
        @Override
        public void run() {
            // try to delete files until they are all deleted or we are closed
            if (!shutdown.isShutDown() && !deleteFiles()) {
                scheduler.schedule(this, DELETE_FILES_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Tries to delete the set of files; if successful, removes those files
     * from the set; the files that cannot be deleted are left in the set.
     * @return true if all files were deleted
     */
    private boolean deleteFiles() {
        // Holds the set's monitor so additions from purges and concurrent task runs do not clash
        // with this iteration.
        synchronized (filesToDelete) {
            // try to delete files
            final Iterator<File> iter = filesToDelete.iterator();
            while (iter.hasNext()) {
                final File file = iter.next();
                // A file that no longer exists counts as deleted and leaves the set.
                if (!file.exists() || file.delete()) {
                    iter.remove();
                }
            }

            // log and return
            if (!filesToDelete.isEmpty()) {
                LOGGER.warn(String.format("[%s] failed to delete %,d files; will retry periodically", instanceName, filesToDelete.size()));
            }

            // True only when the set is empty, which ends the retry chain.
            return filesToDelete.isEmpty();
        }
    }

    /**
     * Pairs a mounted canonical directory with its reader list; unmount and setMountPriority
     * rebuild the reader snapshots from these in mountMap order.
     */
    private static class Mount {

        private final File storeDir;
        private final ImmutableList<FlowStoreVersionReader> readers;

        public Mount(File storeDir, List<FlowStoreVersionReader> readers) {
            if (storeDir == null) {
                throw new IllegalArgumentException("storeDir is null");
            }

            if (readers == null) {
                throw new IllegalArgumentException("readers is null");
            }

            // An empty reader list is refused, matching mount(), which rejects directories that
            // produce no readers.
            if (readers.isEmpty()) {
                throw new IllegalArgumentException("list of readers must not be empty");
            }

            this.storeDir = storeDir;
            // Stored as an immutable list so getReaders can hand it out directly.
            this.readers = CollectionUtils.toImmutableList(readers);
        }

        public File getStoreDir() {
            return storeDir;
        }

        public List<FlowStoreVersionReader> getReaders() {
            return readers;
        }
    }
}
