/*
 * Buffers incoming samples into one open in-memory segment at a time, passes closed segments to a
 * write pipeline that appends them to rolling data files, and answers time-range queries over the
 * written, closing and open data. Inserts and segment closes are serialized on insertLock, and the
 * open data file is touched only from write tasks run by the pipeline. Every change readers can
 * see is published as a new immutable WriteState, swapped into writeStateRef by compare-and-set,
 * so queries, purges and size checks read a snapshot without locks. A segment closes when its
 * estimated size reaches the configured maximum, when the idle timer fires, or on an explicit
 * close, backup or shutdown. A semaphore caps how many segments can be open or waiting to be
 * written.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.AddSampleHook;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.EpicCustomizer;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicVersionWriter;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type parameters are only forwarded to the data manager, segment writers and query results;
 * this class never inspects N, B, V or M values itself.
 */
final class EpicVersionWriterImpl<N, B, V, M> implements EpicVersionWriter<N, B, V, M> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Logged for each sample older than the last accepted one. Both times are epoch milliseconds,
     * printed raw and then as a date-time with milliseconds through Formatter's t conversions. The
     * last argument, 60 * 1000 = 60000, is the throttle setting given to createThrottled.
     */
    private static final MsgLogger OUT_OF_ORDER_WARNING =
            Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "skipping out-of-order sample with time %1$s < %2$s (%1$tF %1$tT.%1$tL < %2$tF %2$tT.%2$tL)", 60 * 1000);

    private final DataManager<N, B, V, M> dataManager;
    /**
     * Captured once at construction and used for every live segment, while writeSegment asks the
     * data manager for its current handler each time it opens a file.
     */
    private final DataHandler<N, B, V, M> currentDataHandler;
    /**
     * Passed to every live segment writer together with insertLock, which is why outside readers
     * only get a copy through getBandMap.
     */
    private final BandMap<B> bandMap;
    private final String instanceName;
    private final File storeDir;
    /**
     * A data file is closed once its length reaches this after a segment write, so a file can
     * overshoot it by up to one segment.
     */
    private final long maxDataFileLength;
    /**
     * Compared with the open segment's estimated size after each in-order sample.
     */
    private final long maxDataSegmentLength;
    private final Compressor compressor;
    private final UnitOptions unitOptions;
    private final BandSegmentDataOptions bandSegmentDataOptions;
    /**
     * Delay of the idle close timer. It is measured from the most recent close, not from a
     * segment's first sample, so a segment opened just before the timer fires is closed soon
     * after.
     */
    private final long maxSegmentIntervalMillis;

    /**
     * Each writer builds a new state from the value it just read and retries the compare-and-set
     * until no other thread swapped the state in between, so every retry loop must recompute from
     * the freshly read state.
     */
    private final AtomicReference<WriteState<N, B, V, M>> writeStateRef = new AtomicReference<>();

    /**
     * Future of the pending idle close, replaced on every reschedule and cancelled on close.
     */
    @GuardedBy("scheduleLock")
    private ScheduledFuture<?> segmentCloseTaskFuture;

    // owned by flush thread
    private DataFileWriter<N, B, V, M> openFile;
    /**
     * Id for the next data file; it is incremented only inside write tasks, when a file is opened
     * lazily.
     */
    private int nextDataFileId;

    /**
     * Id the next live segment will take. It is seeded from the index files' end segment id, or 0,
     * and raised past any recovered segment.
     */
    @GuardedBy("insertLock")
    private long nextSegmentId;

    @GuardedBy("insertLock")
    private SegmentWriterImpl<N, B, V, M> openSegment;

    /**
     * Time of the last accepted sample and the lower bound for new ones, with equal times
     * accepted; it is Long.MIN_VALUE when the store had no data.
     */
    @GuardedBy("insertLock")
    private long lastSampleInsertedTime;

    /**
     * One permit for each segment that is open or queued for writing. A permit is taken when a
     * live segment opens and given back in the finally block of the write methods, so inserts
     * block once maxConcurrentWriteSegments segments are pending.
     */
    private final Semaphore segmentWriterPermits;
    /**
     * writeSegment removes the head of closingSegments, which matches the segment being written
     * only if tasks are performed in the order they were accepted here.
     */
    private final Pipeline<WriteTask> writePipeline;

    private final Object scheduleLock = new Object();
    private final Object insertLock = new Object();

    /**
     * Set by the first close call, so later calls do nothing.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean();

    /**
     * The executor is shared, so close cancels the pending task and leaves the executor running.
     */
    private final ScheduledExecutorService scheduler =
            ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Caches unit indexes per index file; purge invalidates the entries for files it removes.
     */
    private final UnitIndexCache<N, B, M> unitIndexCache;
    /**
     * Never null: it wraps the customizer's hook, or no hook at all, so callers need no null
     * check.
     */
    private final AddSampleHook<N, B, V, M> addSampleHook;

    /**
     * Null when the configured write interval is Long.MAX_VALUE. After construction, every call on
     * it catches and logs its failures instead of propagating them.
     */
    private final SegmentRecoveryLogWriteManager<N, B, V, M> segmentRecoveryLogWriteManager;

    /**
     * Reads the existing index files to restore the next segment id and the end time, then builds
     * the write pipeline and starts the idle timer. bandMap and customizer are not checked for
     * null, and a null customizer means no hook.
     */
    public EpicVersionWriterImpl(
            String instanceName,
            DataManager<N, B, V, M> dataManager,
            EpicStoreConfig epicStoreConfig,
            List<File> indexFiles,
            MetaIndexCacheGroup metaIndexCacheGroup,
            IndexCacheGroup indexCacheGroup,
            BandMap<B> bandMap,
            int nextDataFileId,
            EpicCustomizer<N, B, V, M> customizer)
            throws EpicStoreException {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (epicStoreConfig == null) {
            throw new IllegalArgumentException("epicStoreConfig is null");
        }
        if (indexFiles == null) {
            throw new IllegalArgumentException("indexFiles is null");
        }
        if (metaIndexCacheGroup == null) {
            throw new IllegalArgumentException("metaIndexCacheGroup is null");
        }
        if (indexCacheGroup == null) {
            throw new IllegalArgumentException("indexCacheGroup is null");
        }
        // Fields are assigned inside insertLock so the guarded values written here are visible to
        // threads that later take the same lock.
        synchronized (insertLock) {
            this.instanceName = instanceName;
            this.dataManager = dataManager;
            this.currentDataHandler = dataManager.getCurrentDataHandler();
            this.storeDir = epicStoreConfig.getStoreDir();
            this.maxDataFileLength = epicStoreConfig.getMaxDataFileLength();
            this.maxDataSegmentLength = epicStoreConfig.getMaxDataSegmentLength();
            this.maxSegmentIntervalMillis = epicStoreConfig.getMaxSegmentIntervalMillis();
            this.compressor = epicStoreConfig.getCompressor();
            // Live segments use unit options with the flag false. writeRecoveredSegment instead
            // takes the options carried by the recovered segment, with setRecovered(true).
            this.unitOptions = new UnitOptions(false);
            this.bandSegmentDataOptions = new BandSegmentDataOptions(
                    epicStoreConfig.isCompressSampleTimes(),
                    epicStoreConfig.isCompressSampleValueLengths());
            this.bandMap = bandMap;
            this.nextDataFileId = nextDataFileId;

            // The hook is given insertLock, the lock that insertSamples holds whenever it calls
            // the hook.
            AddSampleHook<N, B, V, M> addSampleHook = customizer != null ? customizer.createAddSampleHook(insertLock) : null;
            this.addSampleHook = new AddSampleHookDispatcher(addSampleHook);

            // Checked before the pipeline or recovery log exist, so failing here leaves nothing to
            // shut down.
            if (!storeDir.exists() || !storeDir.canRead()) {
                throw new EpicStoreException("failed to access epic store directory: " + storeDir);
            }

            // The recovery log lives in the store directory under the fixed name srlog.
            File srlFile = new File(epicStoreConfig.getStoreDir(), "srlog");
            long srlWriteIntervalMillis = epicStoreConfig.getSegmentRecoveryLogWriteIntervalMillis();
            int srlFlushInterval = epicStoreConfig.getSegmentRecoveryLogBandSegmentFlushInterval();
            // An interval of Long.MAX_VALUE disables the recovery log.
            this.segmentRecoveryLogWriteManager = srlWriteIntervalMillis != Long.MAX_VALUE ?
                    new SegmentRecoveryLogWriteManager<>(dataManager, compressor.getCompressionTypeId(), unitOptions, srlFile, srlWriteIntervalMillis, srlFlushInterval) :
                    null;

            // With a bound of 2, one segment can fill while another waits for its write; opening a
            // third blocks in insertSamples until a write finishes.
            int maxWriteSegments = epicStoreConfig.getMaxConcurrentWriteSegments();
            segmentWriterPermits = new Semaphore(maxWriteSegments);
            writePipeline = Pipeline.<WriteTask>start()
                    .setName("EpicStoreImpl.WritePipeline")
                    .queue(maxWriteSegments)
                    .forEach(new WriteProcessor())
                    .create();

            BandUnitIndexCache<N, B, M> bandUnitIndexCache = new BandUnitIndexCache<>(indexCacheGroup, dataManager);
            unitIndexCache = new UnitIndexCache<>(metaIndexCacheGroup, dataManager, bandMap, bandUnitIndexCache);

            // find data file / last segment index / last sample index
            IndexFileList<N, B, V, M> indexFileList;
            // Only RuntimeExceptions are caught here. The pipeline and recovery log that already
            // exist are shut down before the exception is rethrown, so their resources are
            // released.
            try {
                indexFileList = EpicStoreFileOps.readIndexFileList(dataManager, unitIndexCache, storeDir, indexFiles);
            } catch (RuntimeException e) {
                writePipeline.shutdownAndWait();
                if (segmentRecoveryLogWriteManager != null) {
                    try {
                        segmentRecoveryLogWriteManager.close();
                    } catch (Exception e2) {
                        LOGGER.error("failure in segment recovery log write manager", e2);
                    }
                }
                throw e;
            }

            Long endSegmentId = indexFileList.getEndSegmentId();
            // An empty store starts at segment id 0; otherwise numbering continues at the recorded
            // end segment id.
            this.nextSegmentId = endSegmentId != null ? endSegmentId : 0L;

            Long endTime = indexFileList.getEndTime();
            // Long.MIN_VALUE lets the first sample of an empty store pass the sampleTime >=
            // lastSampleInsertedTime check, whatever its time.
            long endTime2 = endTime != null ? endTime : Long.MIN_VALUE;

            writeStateRef.set(new WriteState<>(
                    indexFileList,
                    endTime2));

            lastSampleInsertedTime = endTime2;

            // No segment is open yet, so if this timer fires first it only reschedules itself.
            rescheduleSegmentClose();
        }
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    /* package */ List<File> getIndexFiles() {
        // Read from the current snapshot without a lock, so the list reflects the files closed or
        // purged up to this moment.
        return writeStateRef.get().getIndexFileList().getFiles();
    }

    /* package */ long getNextSegmentId() {
        synchronized (insertLock) {
            return nextSegmentId;
        }
    }

    public BandMap<B> getBandMap() {
        synchronized (insertLock) {
            // The copy is taken under insertLock, the lock passed to every live segment writer
            // along with this map.
            return bandMap.copy();
        }
    }

    /**
     * This cancels any pending idle close and schedules a new one maxSegmentIntervalMillis from
     * now. It is called at construction and on every segment close, open segment or not.
     */
    private void rescheduleSegmentClose() {
        synchronized (scheduleLock) {
            if (segmentCloseTaskFuture != null) {
                // cancel(false) lets a close that is already running finish.
                segmentCloseTaskFuture.cancel(false);
            }
            segmentCloseTaskFuture = scheduler.schedule(new SegmentCloseTask(), maxSegmentIntervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void closeSegment() {
        // Failures are logged, not thrown; the call waits until the queued segment has been
        // written or its write has failed.
        try {
            closeSegment(false, true);
        } catch (Exception e) {
            LOGGER.warn("error while closing segment", e);
        }
    }

    @Override
    public void closeFile() {
        try {
            // Like closeSegment(), but also closes the data file after the segment write and waits
            // for that; failures are only logged.
            closeSegment(true, true);
        } catch (Exception e) {
            LOGGER.warn("error while closing segment", e);
        }
    }

    /**
     * Moves the open segment, if there is one, into the state's closingSegments and queues its
     * write. With closeFile set, the data file is closed after that write, or a bare file close is
     * queued when no segment is open. With sync set, the caller waits for the task outside
     * insertLock, so other inserts are not held up by the disk write.
     */
    private void closeSegment(boolean closeFile, boolean sync) {
        WriteTask task = null;
        synchronized (insertLock) {
            // Every close, even one with nothing to do, pushes the idle timer a full interval
            // forward.
            rescheduleSegmentClose();

            if (openSegment != null) {
                WriteState<N, B, V, M> oldState;
                WriteState<N, B, V, M> newState;
                do {
                    oldState = writeStateRef.get();

                    // Samples count as written once their segment is queued, before they reach
                    // disk.
                    long samplesWritten = oldState.getSamplesWritten() + openSegment.getSampleCount();

                    // The segment is paired with lastSampleInsertedTime, which becomes
                    // lastSegmentClosedTime when its write lands. Appending at the tail keeps
                    // closingSegments in queue order, which writeSegment relies on when it removes
                    // index 0.
                    ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments =
                        CollectionUtils.immutableAdd(
                            oldState.getClosingSegments(),
                            new ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>(openSegment, lastSampleInsertedTime));

                    // The open segment is cleared in the same swap that lists it as closing, so no
                    // snapshot shows it both open and closing, or neither.
                    newState = new WriteState<>(
                            oldState.getIndexFileList(),
                            oldState.getLastFileClosedTime(),
                            oldState.getOpenFile(),
                            oldState.getLastSegmentClosedTime(),
                            oldState.getLastSegmentClosedSegmentId(),
                            closingSegments,
                            null,
                            oldState.getLastSampleInsertedTime(),
                            samplesWritten);
                } while (!writeStateRef.compareAndSet(oldState, newState));
                // Queued while insertLock is still held, so the pipeline order matches the order
                // in which segments were appended to closingSegments.
                task = new SegmentWriteTask(openSegment, closeFile);
                writePipeline.accept(task);
                openSegment = null;
            } else if (closeFile) {
                task = new CloseFileTask();
                writePipeline.accept(task);
            }
        }
        if (sync && task != null) {
            task.waitFlushed();
        }
    }

    /**
     * Runs on the pipeline. It appends one closed live segment to the open data file, opening a
     * new file lazily whose first segment id and start time come from this segment, and then
     * publishes the result. The permit taken when the segment opened is released in every outcome,
     * so a failed write does not shrink insert capacity.
     */
    private void writeSegment(SegmentWriterImpl<N, B, V, M> segmentWriter, boolean closeFile) throws EpicStoreException {
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        try {
            DataFileWriter<N, B, V, M> openFile = this.openFile;
            if (openFile == null) {
                // Uses the data manager's handler at the moment the file opens, not the one
                // captured at construction.
                openFile = new DataFileWriter<>(
                        dataManager,
                        dataManager.getCurrentDataHandler(),
                        storeDir,
                        nextDataFileId++,
                        segmentWriter.getSegmentId(),
                        segmentWriter.getStartTimeMillis(),
                        compressor.getCompressionTypeId(),
                        unitOptions);
            }
            openFile.writeSegment(segmentWriter);

            // Example: with a 100 MB limit, a file at 98 MB that receives a 5 MB segment reaches
            // 103 MB and is closed, and the next segment starts a new file.
            closeFile = closeFile || openFile.getLength() >= maxDataFileLength;
            if (closeFile) {
                openFile.close();
                this.openFile = null;
            } else {
                this.openFile = openFile;
            }

            WriteState<N, B, V, M> oldState;
            WriteState<N, B, V, M> newState;
            do {
                oldState = writeStateRef.get();

                ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments = oldState.getClosingSegments();
                // Removes the head entry, which belongs to this segment when tasks run in queue
                // order. Its paired time is the last sample time at the moment the segment was
                // closed.
                ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long> pair = closingSegments.get(0);
                closingSegments = CollectionUtils.immutableRemove(closingSegments, 0);

                long lastSegmentClosedTime = pair.getSecond();
                // Stored as one past the id just written: writing segment 7 records 8.
                long lastSegmentClosedSegmentId = segmentWriter.getSegmentId() + 1L;

                IndexFileList<N, B, V, M> indexFileList = oldState.getIndexFileList();
                long lastFileClosedTime;
                if (closeFile) {
                    // The indexed end time is one millisecond below the file's end time, so an end
                    // of 5000 is recorded as 4999.
                    long indexEndTime = openFile.getEndTimeMillis() - 1;
                    indexFileList = indexFileList.appendIndexFile(new IndexFileList.IndexFileInfo(
                            openFile.getIndexFile(),
                            openFile.getIndexFileId(),
                            openFile.getStartSegmentId(),
                            openFile.getEndSegmentId(),
                            openFile.getStartTimeMillis(),
                            indexEndTime));
                    // A file closed by this write counts as closed at the last sample time of the
                    // segment that closed it.
                    lastFileClosedTime = lastSegmentClosedTime;
                } else {
                    lastFileClosedTime = oldState.getLastFileClosedTime();
                }

                // Rebuilt from the freshly read state on every retry, so a purge that swapped in a
                // shorter index list in the meantime is not undone.
                newState = new WriteState<>(
                        indexFileList,
                        lastFileClosedTime,
                        closeFile ? null : openFile,
                        lastSegmentClosedTime,
                        lastSegmentClosedSegmentId,
                        closingSegments,
                        oldState.getOpenSegment(),
                        oldState.getLastSampleInsertedTime(),
                        oldState.getSamplesWritten());
            } while (!writeStateRef.compareAndSet(oldState, newState));
        } catch (Exception e) {
            throw new EpicStoreException("failed to write segment data to disk", e);
        } finally {
            segmentWriterPermits.release();
        }
    }

    /**
     * Runs on the pipeline for a bare file close. It closes the open data file, if any, and adds
     * it to the index list, with its close time taken from the last closed segment. The field is
     * cleared in finally, so the next segment opens a new file even when closing or publishing
     * fails.
     */
    private void closeFileImpl() throws EpicStoreException {
        try {
            if (openFile != null) {
                IoUtils.tryClose(openFile);

                WriteState<N, B, V, M> oldState;
                WriteState<N, B, V, M> newState;
                do {
                    oldState = writeStateRef.get();

                    // Uses the same one-millisecond adjustment as writeSegment, read from the file
                    // writer after it has closed.
                    long indexEndTime = openFile.getEndTimeMillis() - 1;
                    IndexFileList<N, B, V, M> indexFileList = oldState.getIndexFileList();
                    indexFileList = indexFileList.appendIndexFile(new IndexFileList.IndexFileInfo(
                            openFile.getIndexFile(),
                            openFile.getIndexFileId(),
                            openFile.getStartSegmentId(),
                            openFile.getEndSegmentId(),
                            openFile.getStartTimeMillis(),
                            indexEndTime));
                    long lastFileClosedTime = oldState.getLastSegmentClosedTime();

                    newState = new WriteState<>(
                            indexFileList,
                            lastFileClosedTime,
                            null,
                            oldState.getLastSegmentClosedTime(),
                            oldState.getLastSegmentClosedSegmentId(),
                            oldState.getClosingSegments(),
                            oldState.getOpenSegment(),
                            oldState.getLastSampleInsertedTime(),
                            oldState.getSamplesWritten());
                } while (!writeStateRef.compareAndSet(oldState, newState));
            }
        } finally {
            this.openFile = null;
        }
    }

    /**
     * Pipeline counterpart of writeSegment for segments rebuilt during recovery. A new file takes
     * its data handler and unit options from the segment, and no closingSegments entry is removed
     * because insertRecoveredSegment never adds one.
     */
    private void writeRecoveredSegment(RecoveredSegmentWriter<N, B, V, M> segmentWriter, boolean closeFile) throws EpicStoreException {
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        try {
            DataFileWriter<N, B, V, M> openFile = this.openFile;
            if (openFile == null) {
                // The recovered flag applies only when this segment opens the file; later segments
                // written to the same file share that file's options.
                UnitOptions unitOptions = segmentWriter.getUnitOptions().setRecovered(true);
                openFile = new DataFileWriter<>(
                        dataManager,
                        segmentWriter.getDataHandler(),
                        storeDir,
                        nextDataFileId++,
                        segmentWriter.getSegmentId(),
                        segmentWriter.getStartTimeMillis(),
                        compressor.getCompressionTypeId(),
                        unitOptions);
            }
            openFile.writeSegment(segmentWriter);

            closeFile = closeFile || openFile.getLength() >= maxDataFileLength;
            if (closeFile) {
                openFile.close();
                this.openFile = null;
            } else {
                this.openFile = openFile;
            }

            // Derived from the segment itself, one below its end: a segment ending at 2000 gives
            // 1999, the same value insertRecoveredSegment stores as lastSampleInsertedTime.
            long lastSegmentClosedTime = segmentWriter.getEndTimeMillis() - 1;
            long lastSegmentClosedSegmentId = segmentWriter.getSegmentId() + 1L;

            WriteState<N, B, V, M> oldState;
            WriteState<N, B, V, M> newState;
            do {
                oldState = writeStateRef.get();

                IndexFileList<N, B, V, M> indexFileList = oldState.getIndexFileList();
                long lastFileClosedTime;
                if (closeFile) {
                    long indexEndTime = openFile.getEndTimeMillis() - 1;
                    indexFileList = indexFileList.appendIndexFile(new IndexFileList.IndexFileInfo(
                            openFile.getIndexFile(),
                            openFile.getIndexFileId(),
                            openFile.getStartSegmentId(),
                            openFile.getEndSegmentId(),
                            openFile.getStartTimeMillis(),
                            indexEndTime));

                    lastFileClosedTime = lastSegmentClosedTime;
                } else {
                    lastFileClosedTime = oldState.getLastFileClosedTime();
                }

                newState = new WriteState<>(
                        indexFileList,
                        lastFileClosedTime,
                        closeFile ? null : openFile,
                        lastSegmentClosedTime,
                        lastSegmentClosedSegmentId,
                        oldState.getClosingSegments(),
                        oldState.getOpenSegment(),
                        oldState.getLastSampleInsertedTime(),
                        oldState.getSamplesWritten());
            } while (!writeStateRef.compareAndSet(oldState, newState));
        } catch (Exception e) {
            throw new EpicStoreException("failed to write segment data to disk", e);
        } finally {
            segmentWriterPermits.release();
        }
    }

    /* package */ void insertRecoveredSegment(RecoveredSegmentWriter<N, B, V, M> segmentWriter) throws EpicStoreException {
        if (segmentWriter == null) {
            throw new IllegalArgumentException("segmentWriter is null");
        }
        if (segmentWriter.isEmpty()) {
            return;
        }

        // intentionally don't update writeState segment/unit state

        WriteTask task;
        synchronized (insertLock) {
            if (openSegment != null) {
                throw new EpicStoreException("segment already open");
            }
            // With nextSegmentId 40, a recovered segment 39 is rejected, while segment 40 or 45 is
            // accepted.
            if (segmentWriter.getSegmentId() < nextSegmentId) {
                throw new EpicStoreException("out-of-order segment id: " + segmentWriter.getSegmentId());
            }
            if (segmentWriter.getStartTimeMillis() < lastSampleInsertedTime) {
                throw new EpicStoreException("out-of-order segment time range: " + segmentWriter.getStartTimeMillis());
            }
            WriteState<N, B, V, M> state = writeStateRef.get();
            if (state.getOpenFile() != null) {
                throw new EpicStoreException("file already open");
            }
            if (state.getOpenSegment() != null) {
                throw new EpicStoreException("segment already open");
            }
            if (!state.getClosingSegments().isEmpty()) {
                throw new EpicStoreException("unexpected closing segments");
            }
            Long end = state.getBandTimeRangeEnd();
            // One millisecond of overlap is allowed: with a range end of 3000, a start of 2999
            // passes and 2998 fails.
            if (end != null && segmentWriter.getStartTimeMillis() < (end-1)) {
                throw new EpicStoreException("out-of-order segment time range: " + segmentWriter.getStartTimeMillis());
            }
            if (segmentWriter.getStartTimeMillis() < state.getLastSampleInsertedTime()) {
                throw new EpicStoreException("out-of-order segment time range: " + segmentWriter.getStartTimeMillis());
            }

            // closeFile is false, so the file stays open for the next recovered or live segment
            // until size or an explicit close ends it.
            task = new RecoveredSegmentWriteTask(segmentWriter, false);
            writePipeline.accept(task);
            // For segment 12 with end time 2000, the next live segment becomes 13 and live samples
            // must have time 1999 or later.
            nextSegmentId = segmentWriter.getSegmentId() + 1L;
            lastSampleInsertedTime = segmentWriter.getEndTimeMillis() - 1L;

            WriteState<N, B, V, M> oldState;
            WriteState<N, B, V, M> newState;
            do {
                oldState = writeStateRef.get();

                long samplesWritten = oldState.getSamplesWritten() + segmentWriter.getSampleCount();

                newState = new WriteState<>(
                        oldState.getIndexFileList(),
                        oldState.getLastFileClosedTime(),
                        oldState.getOpenFile(),
                        oldState.getLastSegmentClosedTime(),
                        oldState.getLastSegmentClosedSegmentId(),
                        oldState.getClosingSegments(),
                        oldState.getOpenSegment(),
                        lastSampleInsertedTime,
                        samplesWritten);
            } while (!writeStateRef.compareAndSet(oldState, newState));
        }
        // Waits outside insertLock, so inserts can proceed while the write runs.
        task.waitFlushed();
    }

    @Override
    public void insertSamples(List<Sample<N, B, V>> samples, Object extraInfo)
            throws EpicStoreException {
        if (samples == null) {
            throw new IllegalArgumentException("samples is null");
        }
        // Every sample's node path is checked before any sample is inserted, so one non-root
        // sample rejects the whole batch; an empty batch passes this check and then returns.
        for (Sample<N, B, V> sample: samples) {
            if (!sample.getNodePath().isRoot()) {
                throw new EpicStoreException("inserting samples into non-root node is not supported in epic v3");
            }
        }
        if (samples.isEmpty()) {
            return;
        }
        try {
            synchronized (insertLock) {
                for (Sample<N, B, V> sample: samples) {
                    long sampleTime = sample.getTime();
                    // Equal times are accepted, so several samples may share a timestamp. Older
                    // samples are skipped with a throttled warning, and the rest of the batch
                    // continues.
                    if (sampleTime >= lastSampleInsertedTime) {
                        if (openSegment == null) {
                            // Blocks while holding insertLock when every permit is held by a
                            // pending write, stalling other inserts and closes until a write task
                            // releases one.
                            segmentWriterPermits.acquireUninterruptibly();
                            // A new segment starts at the time of the first sample it receives and
                            // takes the next segment id.
                            openSegment = new SegmentWriterImpl<N, B, V, M>(
                                    currentDataHandler,
                                    bandMap,
                                    compressor,
                                    unitOptions,
                                    bandSegmentDataOptions,
                                    nextSegmentId++,
                                    sampleTime,
                                    insertLock);

                            // A recovery log failure is logged and the insert continues.
                            if (segmentRecoveryLogWriteManager != null) {
                                try {
                                    segmentRecoveryLogWriteManager.segmentStarted(openSegment);
                                } catch (Exception e) {
                                    LOGGER.error("failure in segment recovery log write manager", e);
                                }
                            }

                            addSampleHook.segmentOpened(openSegment);
                        }


                        // Only an accepted sample advances lastSampleInsertedTime; a rejected one
                        // leaves the lower bound where it was.
                        if (this.addSampleHook.addSample(sample, extraInfo)) {
                            lastSampleInsertedTime = sampleTime;
                        } else {
                            LOGGER.warn("ignoring invalid sample");
                        }

                        // Once the estimate reaches maxDataSegmentLength, the segment is queued
                        // without waiting, and the next in-order sample opens a fresh one.
                        if (openSegment.getEstimatedSize() >= maxDataSegmentLength) {
                            closeSegment(false, false);
                            // closeSegment has already cleared the field; the hook is told only
                            // after the segment has been queued.
                            openSegment = null;
                            this.addSampleHook.segmentClosed();
                        }

                        // Publishes the current open segment, which may be null after a size
                        // close, together with the new last sample time, once for each in-order
                        // sample.
                        WriteState<N, B, V, M> oldState;
                        WriteState<N, B, V, M> newState;
                        do {
                            oldState = writeStateRef.get();
                            newState = new WriteState<>(
                                    oldState.getIndexFileList(),
                                    oldState.getLastFileClosedTime(),
                                    oldState.getOpenFile(),
                                    oldState.getLastSegmentClosedTime(),
                                    oldState.getLastSegmentClosedSegmentId(),
                                    oldState.getClosingSegments(),
                                    openSegment,
                                    lastSampleInsertedTime,
                                    oldState.getSamplesWritten());
                        } while (!writeStateRef.compareAndSet(oldState, newState));
                    } else {
                        OUT_OF_ORDER_WARNING.log(sampleTime, lastSampleInsertedTime);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is wrapped, including one from a state update or the recovery log setup;
            // samples handled before the failure stay inserted.
            throw new EpicStoreException("failed to insert samples", e);
        }
    }

    @Override
    public List<Path<N>> queryNodePaths(
            Path<N> nodePath,
            long startMillis,
            long endMillis,
            TimeFilter timeFilter,
            boolean recurseNodes,
            EpicQueryTracer queryTracer) {
        // Returns an empty list for every non-null path and time range.
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        return Collections.emptyList();
    }

    @Override
    public Long queryBandTimeRangeStart() {
        // Read from the current snapshot without locking.
        return writeStateRef.get().getBandTimeRangeStart();
    }

    @Override
    public Long queryBandTimeRangeEnd() {
        return writeStateRef.get().getBandTimeRangeEnd();
    }

    @Override
    public Long queryBandTimeRangeStart(
            Path<N> nodePath,
            boolean recurseNodes,
            EpicQueryTracer queryTracer) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        // Only the root node holds data in this writer, so any other path has no range.
        if (!nodePath.isRoot()) {
            return null;
        }

        return writeStateRef.get().getBandTimeRangeStart();
    }

    @Override
    public Long queryBandTimeRangeEnd(
            Path<N> nodePath,
            boolean recurseNodes,
            EpicQueryTracer queryTracer) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        if (!nodePath.isRoot()) {
            return null;
        }

        return writeStateRef.get().getBandTimeRangeEnd();
    }

    @Override
    public List<BandPath<N, B>> queryBandPaths(
            Path<N> nodePath,
            long startMillis,
            long endMillis,
            TimeFilter timeFilter,
            boolean recurseNodes,
            EpicQueryTracer queryTracer) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        // An equal start and end is an empty range, and non-root paths hold no data, so both cases
        // return no bands.
        if (startMillis == endMillis || !nodePath.isRoot()) {
            return Collections.emptyList();
        }

        // Band identities are deduplicated across all units in the range before being turned into
        // band values.
        Set<BandIdentity<B>> bandIdentities = new HashSet<>();

        // try-with-resources disposes the iterator, which releases the read permit of the extent
        // it is positioned on.
        try (ResourceIterator<Unit<N, B, V, M>> iter = queryUnits(null, startMillis, endMillis, false, timeFilter, queryTracer)) {
            while (iter.hasNext()) {
                Unit<N, B, V, M> unit = iter.next();
                bandIdentities.addAll(unit.getBandIdentities());
            }
        }

        List<B> bands = new ArrayList<>(bandIdentities.size());
        for (BandIdentity<B> bandIdentity: bandIdentities) {
            bands.add(bandIdentity.getBand());
        }

        return EpicCommonUtils.toBandPaths(nodePath, bands);
    }

    @Override
    public ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments(
            BandPath<N, B> bandPath,
            long startMillis,
            long endMillis,
            boolean reverse,
            TimeFilter timeFilter,
            EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        if (startMillis == endMillis) {
            return CollectionUtils.emptyResourceIterator();
        }

        // A band missing from the band map cannot have data, so the empty iterator is returned
        // without touching any extent.
        BandIdentity<B> bandIdentity = bandMap.getBandIdentity(bandPath.getBand());
        if (bandIdentity == null) {
            return CollectionUtils.emptyResourceIterator();
        }

        // Flattens units into band segments lazily. Units without this band give null from
        // getBandUnit and are skipped, and each band unit yields only its segments for the query
        // range and filter.
        return new AbstractResourceIterator<BandSegment<N, B, V, M>>(true) {
            private final ResourceIterator<Unit<N, B, V, M>> units = queryUnits(
                    bandIdentity,
                    startMillis,
                    endMillis,
                    reverse,
                    timeFilter,
                    queryTracer);

            private Iterator<BandSegment<N, B, V, M>> bandSegments;

            @Override
            protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext() {
                // Loops until it finds a non-empty segment iterator. When getBandUnit returns
                // null, the previous, already exhausted iterator stays in place and the loop moves
                // on to the next unit.
                while (bandSegments == null || !bandSegments.hasNext()) {
                    if (!units.hasNext()) {
                        return null;
                    }
                    BandUnit<N, B, V, M> bandUnit = units.next().getBandUnit(bandIdentity, queryTracer);
                    if (bandUnit != null) {
                        bandSegments = bandUnit.getBandSegments(startMillis, endMillis, reverse, timeFilter).iterator();
                    }
                }
                return new ImmutableSingleton<BandSegment<N, B, V, M>>(bandSegments.next());
            }

            @Override
            public void dispose() {
                try {
                    // The units are disposed first, so the extent read permit is released even if
                    // the base disposal fails.
                    units.dispose();
                } finally {
                    super.dispose();
                }
            }
        };
    }

    /**
     * Flattens extent views into their units while holding the read permit of at most one extent
     * view at a time. That permit is released before moving to the next view, on exhaustion and on
     * dispose, so a caller that stops early must dispose the iterator or the permit stays held.
     */
    private ResourceIterator<Unit<N, B, V, M>> queryUnits(
            BandIdentity<B> bandIdentity,
            long startMillis,
            long endMillis,
            boolean reverse,
            TimeFilter timeFilter,
            EpicQueryTracer queryTracer) {
        Iterator<ExtentView<N, B, V, M>> extentViews = queryExtentViews(
                bandIdentity,
                startMillis,
                endMillis,
                reverse);

        return new AbstractResourceIterator<Unit<N, B, V, M>>(true) {
            private ExtentView<N, B, V, M> extentView;
            private Iterator<Unit<N, B, V, M>> units;

            @Override
            protected ImmutableSingleton<Unit<N, B, V, M>> fetchNext() {
                while (units == null || !units.hasNext()) {
                    // Called at each step, so the exhausted view's permit is returned before the
                    // next view is taken.
                    releaseExtentView();

                    if (!extentViews.hasNext()) {
                        return null;
                    }

                    this.extentView = extentViews.next();
                    this.units = extentView.getUnits(reverse, timeFilter, queryTracer).iterator();
                }
                return new ImmutableSingleton<Unit<N, B, V, M>>(units.next());
            }

            @Override
            public void dispose() {
                try {
                    units = null;
                    releaseExtentView();
                } finally {
                    super.dispose();
                }
            }

            private void releaseExtentView() {
                if (extentView != null) {
                    try {
                        extentView.releaseReadPermit();
                    } finally {
                        extentView = null;
                    }
                }
            }
        };
    }

    /**
     * Walks a snapshot of extents in segment order and yields a view, with its read permit held,
     * for each extent that may overlap the time range. lastSegmentId records how far the scan has
     * got in segment ids, so when the extent list is reread after a failed permit, segments
     * already yielded are neither skipped nor returned twice.
     */
    private Iterator<ExtentView<N, B, V, M>> queryExtentViews(
            final BandIdentity<B> bandIdentity,
            long startMillis,
            long endMillis,
            final boolean reverse) {
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }

        final WriteState<N, B, V, M> writeState = writeStateRef.get();

        // Nothing exists after the last inserted sample, so the end is clamped to one past it.
        // With a last sample at 5000, a query [0, 10000) becomes [0, 5001), and a query starting
        // at 5001 or later returns nothing.
        long endMillisFinal = Math.min(endMillis, writeState.getLastSampleInsertedTime() + 1L);
        if (startMillis >= endMillisFinal) {
            return CollectionUtils.emptyIterator();
        }

        return new AbstractIterator<ExtentView<N, B, V, M>>() {
            // In reverse mode the comparator is inverted, so the single test below covers both
            // directions.
            private final Comparator<Long> before = reverse ?
                    Comparators.getReverseComparator(Comparators.getLongComparator()) :
                    Comparators.getLongComparator();
            private long lastSegmentId = reverse ? Long.MAX_VALUE : Long.MIN_VALUE;

            private final List<Extent<N, B, V, M>> extents = writeState.getExtents();
            private Iterator<Extent<N, B, V, M>> iter = reverse ? CollectionUtils.reverseIterator(extents) : extents.iterator();
            private boolean done;

            @Override
            protected ImmutableSingleton<ExtentView<N, B, V, M>> fetchNext() {
                if (done) {
                    return null;
                }
                while (iter.hasNext()) {
                    Extent<N, B, V, M> extent = iter.next();
                    // An extent whose start and end segment ids are equal holds no segments.
                    if (extent.getStartSegmentId() == extent.getEndSegmentId()) {
                        continue;
                    }
                    // Skips extents whose far segment bound is not past lastSegmentId. Forward
                    // example: after the extent covering segments 0 to 10 is yielded,
                    // lastSegmentId is 10, so on a reread that extent (end 10) is skipped and the
                    // one covering 10 to 25 is yielded.
                    if (before.compare(getSegmentRangeEnd(extent, reverse), lastSegmentId) <= 0) {
                        continue;
                    }
                    if (extent.getEndTimeMillis() < startMillis) {
                        if (reverse) {
                            // scanning in descending time order, all previous extents have completely expired
                            done = true;
                            iter = null;
                            return null;
                        }
                        continue;
                    }
                    if (extent.getStartTimeMillis() > endMillisFinal) {
                        if (!reverse) {
                            // scanning in ascending time order, no more extents can contain matching bands
                            done = true;
                            iter = null;
                            return null;
                        }
                        continue;
                    }
                    if (extent.acquireReadPermit()) {
                        if (!reverse && !extent.isClosed()) {
                            // only the open file can get any more samples added
                            done = true;
                            iter = null;
                        }

                        // The view is bounded by lastSegmentId on the side already scanned and
                        // left open on the other, and lastSegmentId then moves to this extent's
                        // far end. Reverse example: starting from Long.MAX_VALUE, an extent
                        // covering 20 to 30 gets MAX_VALUE as its upper bound and sets
                        // lastSegmentId to 20, so the next view ends at 20.
                        long startSegmentId;
                        long endSegmentId;
                        if (reverse) {
                            startSegmentId = Long.MIN_VALUE;
                            endSegmentId = lastSegmentId;

                            lastSegmentId = extent.getStartSegmentId();
                        } else {
                            startSegmentId = lastSegmentId;
                            endSegmentId = Long.MAX_VALUE;

                            lastSegmentId = extent.getEndSegmentId();
                        }

                        return new ImmutableSingleton<ExtentView<N, B, V, M>>(
                                new ExtentView<>(
                                        extent,
                                        bandIdentity,
                                        startSegmentId,
                                        endSegmentId,
                                        startMillis,
                                        endMillisFinal));
                    }

                    // the extent has been invalidated (e.g. closed), reacquire the extents list and try it again
                    List<Extent<N, B, V, M>> newExtents = writeStateRef.get().getExtents();
                    // lastSegmentId survives the reread, which keeps extents already yielded from
                    // being returned again.
                    iter = reverse ? CollectionUtils.reverseIterator(newExtents) : newExtents.iterator();
                }
                done = true;
                iter = null;
                return null;
            }
        };
    }

    /**
     * The segment id at which a scan in the given direction enters the extent: its start going
     * forward, its end going backward.
     */
    private static long getSegmentRangeStart(Extent<?, ?, ?, ?> extent, boolean reverse) {
        if (extent == null) {
            throw new IllegalArgumentException("extent is null");
        }
        return reverse ? extent.getEndSegmentId() : extent.getStartSegmentId();
    }

    /**
     * The segment id at which a scan leaves the extent; fetchNext compares it with lastSegmentId
     * to skip extents already covered.
     */
    private static long getSegmentRangeEnd(Extent<?, ?, ?, ?> extent, boolean reverse) {
        if (extent == null) {
            throw new IllegalArgumentException("extent is null");
        }
        return reverse ? extent.getStartSegmentId() : extent.getEndSegmentId();
    }

    @Override
    public long getPurgeableStoredSize() {
        // Sums the index and data file sizes that a purge before the current time would drop. The
        // purge is computed on a snapshot and the state is left unchanged; File.length gives 0 for
        // a file that does not exist.
        long totalFileSize = 0L;

        List<File> indexFiles = writeStateRef.get().getIndexFileList()
                .removeBefore(System.currentTimeMillis(), true)
                .getSecond();

        for (File indexFile: indexFiles) {
            File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
            totalFileSize += indexFile.length();
            totalFileSize += dataFile.length();
        }

        return totalFileSize;
    }

    @Override
    public List<File> backup() throws EpicStoreException {
        try {
            // Closes the open segment and file and waits, so the segment open at the call ends up
            // in a closed file listed in the index. Files opened by inserts that arrive after the
            // close are not listed.
            closeSegment(true, true);
            List<File> files = new ArrayList<>();

            List<File> indexFiles = writeStateRef.get().getIndexFileList().getFiles();
            for (File indexFile: indexFiles) {
                File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
                // Only pairs whose index and data files both exist are returned, each with the
                // index file first.
                if (indexFile.exists() && dataFile.exists()) {
                    files.add(indexFile);
                    files.add(dataFile);
                }
            }

            return files;
        } catch (Exception e) {
            throw new EpicStoreException("backup failed", e);
        }
    }

    @Override
    public List<File> purgeBefore(long endTimeMillis) {
        // Passing a function lets purge rerun the removal on whatever index list is current.
        return purge(oldState -> oldState.removeBefore(endTimeMillis, true));
    }

    @Override
    public List<File> purgeOldest(long sizeBytes) {
        return purge(oldState -> oldState.removeOldest(sizeBytes, true));
    }

    /**
     * Applies f to the current index list and swaps in the result, retrying on contention, so f
     * may run more than once and must only compute. Removed index files are then dropped from the
     * unit index cache and returned with their data files appended in the same order: [a, b] gives
     * [a, b, data of a, data of b], and removing nothing gives an empty list.
     */
    private List<File> purge(Function<IndexFileList<N, B, V, M>, ImmutablePair<IndexFileList<N, B, V, M>, List<File>>> f) {
        WriteState<N, B, V, M> oldState;
        List<File> indexFiles;
        WriteState<N, B, V, M> newState;
        do {
            oldState = writeStateRef.get();
            ImmutablePair<IndexFileList<N, B, V, M>, List<File>> purgedIndexes = f.apply(oldState.getIndexFileList());
            indexFiles = purgedIndexes.getSecond();
            newState = oldState.setIndexFileList(purgedIndexes.getFirst());
        } while (!writeStateRef.compareAndSet(oldState, newState));

        if (!indexFiles.isEmpty()) {
            for (File indexFile: indexFiles) {
                unitIndexCache.invalidate(indexFile);
            }

            List<File> allFiles = new ArrayList<>(indexFiles);
            for (File indexFile: indexFiles) {
                allFiles.add(EpicStoreUtils.getDataFileForIndexFile(indexFile));
            }
            return allFiles;
        } else {
            return CollectionUtils.emptyImmutableList();
        }
    }

    @Override
    public void close() {
        // Only the first call does anything.
        if (shutdown.compareAndSet(false, true)) {
            // Queues the last segment and a file close without waiting, then shuts the pipeline
            // down and waits on it.
            closeSegment(true, false);
            writePipeline.shutdownAndWait();
            // Cancelled after closeSegment, because closeSegment reschedules the timer and would
            // otherwise leave a fresh one pending.
            synchronized (scheduleLock) {
                if (segmentCloseTaskFuture != null) {
                    segmentCloseTaskFuture.cancel(false);
                }
            }
            if (this.segmentRecoveryLogWriteManager != null) {
                try {
                    this.segmentRecoveryLogWriteManager.close();
                } catch (Exception e) {
                    LOGGER.error("failure in segment recovery log write manager", e);
                }
            }
        }
    }

    /**
     * Idle close on the shared scheduler. closeSegment reschedules the timer as its first step, so
     * the task keeps recurring every maxSegmentIntervalMillis, even when it finds no open segment
     * or fails later on.
     */
    private class SegmentCloseTask implements Runnable {
        @Override
        public void run() {
            try {
                closeSegment(false, false);
            } catch (Exception e) {
                LOGGER.error("failed to close segment", e);
            }
        }
    }

    /**
     * Runs each task on the pipeline; checked failures are wrapped in an unchecked exception with
     * an empty message to fit the Consumer signature.
     */
    private static class WriteProcessor implements Consumer<WriteTask> {
        @Override
        public void accept(WriteTask task) {
            try {
                task.perform();
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
        }
    }

    /**
     * perform runs on the pipeline; waitFlushed blocks a caller until perform has finished,
     * whether it succeeded or threw.
     */
    private interface WriteTask {
        void perform() throws Exception;
        void waitFlushed();
    }

    /**
     * Writes one closed live segment. The recovery log is told the segment was persisted even when
     * the write fails, and the latch counts down last, so a waiter returns only after that
     * notification.
     */
    private class SegmentWriteTask implements WriteTask {
        private final SegmentWriterImpl<N, B, V, M> segmentWriter;
        private final boolean closeFile;
        private final CountDownLatch flushedLatch = new CountDownLatch(1);

        public SegmentWriteTask(SegmentWriterImpl<N, B, V, M> segmentWriter, boolean closeFile) {
            if (segmentWriter == null) {
                throw new IllegalArgumentException("segmentWriter is null");
            }
            this.segmentWriter = segmentWriter;
            this.closeFile = closeFile;
        }

        @Override
        public void perform() throws Exception {
            try {
                writeSegment(segmentWriter, closeFile);
            } finally {
                try {
                    if (segmentRecoveryLogWriteManager != null) {
                        try {
                            segmentRecoveryLogWriteManager.segmentPersisted();
                        } catch (Exception e) {
                            LOGGER.error("failure in segment recovery log write manager", e);
                        }
                    }
                } finally {
                    flushedLatch.countDown();
                }
            }
        }

        @Override
        public void waitFlushed() {
            ThreadUtils.awaitUninterruptibly(flushedLatch);
        }
    }

    /**
     * Closes the open data file without writing a segment.
     */
    private class CloseFileTask implements WriteTask {
        private final CountDownLatch flushedLatch = new CountDownLatch(1);

        @Override
        public void perform() throws Exception {
            try {
                closeFileImpl();
            } finally {
                flushedLatch.countDown();
            }
        }

        @Override
        public void waitFlushed() {
            ThreadUtils.awaitUninterruptibly(flushedLatch);
        }
    }

    /**
     * Writes a recovered segment; unlike SegmentWriteTask, it sends no recovery log notification.
     */
    private class RecoveredSegmentWriteTask implements WriteTask {
        private final RecoveredSegmentWriter<N, B, V, M> segmentWriter;
        private final boolean closeFile;
        private final CountDownLatch flushedLatch = new CountDownLatch(1);

        public RecoveredSegmentWriteTask(RecoveredSegmentWriter<N, B, V, M> segmentWriter, boolean closeFile) {
            if (segmentWriter == null) {
                throw new IllegalArgumentException("segmentWriter is null");
            }
            this.segmentWriter = segmentWriter;
            this.closeFile = closeFile;
        }

        @Override
        public void perform() throws Exception {
            try {
                writeRecoveredSegment(segmentWriter, closeFile);
            } finally {
                flushedLatch.countDown();
            }
        }

        @Override
        public void waitFlushed() {
            ThreadUtils.awaitUninterruptibly(flushedLatch);
        }
    }

    /**
     * Wraps the optional customizer hook so its failures never break an insert: exceptions from
     * segmentOpened and segmentClosed are logged, and one from addSample counts as a rejected
     * sample. Without a hook, samples go straight into the open segment; with one, the hook alone
     * places each sample, using the segment it received in segmentOpened.
     */
    private class AddSampleHookDispatcher implements AddSampleHook<N, B, V, M> {
        private final AddSampleHook<N, B, V, M> hook;

        public AddSampleHookDispatcher(AddSampleHook<N, B, V, M> hook) {
            this.hook = hook;
        }

        @Override
        public void segmentOpened(com.melritix.epic.impl.common.SegmentWriter<N, B, V, M> segment) {
            if (hook != null) {
                try {
                    hook.segmentOpened(segment);
                } catch (Exception e) {
                    LOGGER.error("exception in hook", e);
                }
            }
        }

        @Override
        public void segmentClosed() {
            if (hook != null) {
                try {
                    hook.segmentClosed();
                } catch (Exception e) {
                    LOGGER.error("exception in hook", e);
                }
            }
        }

        @Override
        public boolean addSample(Sample<N, B, V> sample, Object extraInfo) {
            if (hook != null) {
                try {
                    return hook.addSample(sample, extraInfo);
                } catch (Exception e) {
                    LOGGER.error("exception in hook", e);
                    return false;
                }
            } else {
                // Reads openSegment without taking a lock itself; insertSamples calls this only
                // while holding insertLock, after making sure a segment is open.
                return openSegment.addSample(sample);
            }
        }
    }
}
