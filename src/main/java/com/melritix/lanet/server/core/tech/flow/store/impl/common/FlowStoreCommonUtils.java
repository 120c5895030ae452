/*
 * Static helpers that open a flow store directory and combine what its per-version parts return.
 * createReaders lists the store directory and checks that each file other than the lock file is
 * claimed by at most one version handler. It then builds one reader per handler, or in write mode
 * a writer from the first handler plus readers from the rest, and closes everything already built
 * if any step fails. mergeExporterSegments interleaves several time-ordered segment streams into
 * one, choosing the earliest segment at each step and dropping the segments it overlaps. The JMX
 * helpers hand out unique instance names from a shared set and register the task monitors.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.io.FileFilters;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.management.JmxContext;
import com.melritix.commons.management.JmxDomain;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.impl.monitor.FlowStoreTaskProfiler;
import com.melritix.lanet.server.core.tech.flow.store.impl.monitor.FlowStoreTaskTracer;
import com.melritix.lanet.server.core.tech.flow.store.impl.monitor.Monitors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlowStoreCommonUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the directory entry that createReaders skips when matching files to version
     * handlers; isStoreDir does not skip it.
     */
    private static final String LOCK_FILE_NAME = "lock";
    private static final String JMX_DOMAIN_NAME = "com.melritix.flowstore";
    /**
     * Every instance name handed out by getUniqueJmxInstanceName, guarded by synchronizing on the
     * set itself. This class never removes entries, so a name stays taken once given.
     */
    private static final Set<String> USED_JMX_INSTANCE_NAMES = new HashSet<>();

    private FlowStoreCommonUtils() {
    }

    /**
     * Delegates to EpicCommonUtils.merge with the same arguments, always passing false as the
     * final one.
     */
    public static <T, U> ResourceIterator<U> merge(String instanceName, List<T> elements, boolean fuseQueries, Function<T, ResourceIterator<U>> transformer) {
        return EpicCommonUtils.merge(instanceName, elements, fuseQueries, transformer, false);
    }

    /**
     * Lists the entries of dir that pass fileFilter, in the order File.listFiles returns them,
     * which that method does not define.
     */
    public static List<File> getFiles(File dir, FileFilter fileFilter) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }
        if (fileFilter == null) {
            throw new IllegalArgumentException("fileFilter is null");
        }
        File[] files = dir.listFiles(fileFilter);
        // listFiles returns null when dir is not a directory or cannot be read, so that case
        // becomes an empty list instead of a failure; the list from Arrays.asList is fixed-size.
        return files != null ? Arrays.asList(files) : Collections.emptyList();
    }

    /**
     * Reads up to length leading bytes of file through ByteBufferUtils; try-with-resources closes
     * both streams even when the read throws.
     */
    public static ImmutableByteBuffer readFileHeader(File file, int length) throws IOException {
        try (FileInputStream fin = new FileInputStream(file);
             BufferedInputStream bin = new BufferedInputStream(fin)) {
            return ByteBufferUtils.toImmutableByteBuffer(bin, length);
        }
    }

    /**
     * Closes reader if one is given and logs, rather than propagates, any failure, so a caller
     * closing many readers in a loop, as createReaders does on error, still reaches the rest. A
     * null reader is a no-op, but a null instanceName is rejected.
     */
    public static void tryClose(String instanceName, FlowStoreVersionReader reader) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                LOGGER.warn(String.format("[%s] failed to close reader", instanceName), e);
            }
        }
    }

    /**
     * Merges segment streams that are each already ordered by time, ascending or descending when
     * reverse is true, into one stream. The returned iterator takes over the given iterators and
     * disposes all of them when it is disposed; an empty input list yields an empty iterator.
     */
    public static ResourceIterator<ExporterSegment> mergeExporterSegments(String instanceName,
                                                                          List<ResourceIterator<ExporterSegment>> exporterSegmentIterators,
                                                                          boolean retainLastExporterSegment,
                                                                          boolean reverse) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (exporterSegmentIterators == null) {
            throw new IllegalArgumentException("exporterSegmentIterators is null");
        }
        if (exporterSegmentIterators.isEmpty()) {
            return CollectionUtils.emptyResourceIterator();
        }
        // Peeking wrappers let the selection loop compare head segments without consuming them,
        // while dispose still works on the original iterators.
        List<PeekingIterator<ExporterSegment>> iters = new ArrayList<>();
        for (Iterator<ExporterSegment> iter : exporterSegmentIterators) {
            iters.add(Iterators.peekingIterator(iter));
        }
        return new AbstractResourceIterator<ExporterSegment>(true) {

            // before, one and the range helpers give every test its forward form: in reverse mode
            // a range runs from end back to start, the comparator is inverted and one is minus
            // one, so the same code walks time backwards.
            private final Comparator<Long> before = reverse ? Comparators.getReverseComparator(Comparators.getLongComparator()) : Comparators.getLongComparator();
            // End, in iteration direction, of the segment last chosen; it is set from each chosen
            // segment before the overlap pass reads it.
            private long lastEnd = reverse ? Long.MAX_VALUE : Long.MIN_VALUE;
            private final long one = reverse ? -1 : 1;

            // Segments queued by the last selection step when flattened segments were retained;
            // fetchNext drains it before selecting again.
            private Iterator<ExporterSegment> prefetched;

            @Override
            protected ImmutableSingleton<ExporterSegment> fetchNext() {
                if (prefetched != null && prefetched.hasNext()) {
                    return new ImmutableSingleton<>(prefetched.next());
                }
                // Each pass drops exhausted iterators; the loop ends, and fetchNext returns null,
                // once all of them are gone.
                while (!iters.isEmpty()) {
                    // pick the segment that comes first in iteration order, dropping exhausted iterators
                    ExporterSegment bestEs = null;
                    PeekingIterator<ExporterSegment> bestIter = null;
                    Iterator<PeekingIterator<ExporterSegment>> candidates = iters.iterator();
                    while (candidates.hasNext()) {
                        PeekingIterator<ExporterSegment> iter = candidates.next();
                        if (iter.hasNext()) {
                            ExporterSegment nextEs = iter.peek();
                            // A later head takes over as best only when it ends no more than one
                            // millisecond after the current best starts, so it lies before it;
                            // with equal or overlapping heads the earlier iterator in the list
                            // wins. Forward example: against best [10,20) a head [5,11) takes over
                            // since 11 <= 10+1, while [5,12) or an identical [10,20) does not.
                            if (bestEs != null
                                    && before.compare(getRangeEnd(nextEs, reverse), getRangeStart(bestEs, reverse) + one) > 0
                                    && (bestEs.getEndMillis() - bestEs.getStartMillis() != 1
                                    || nextEs.getEndMillis() - nextEs.getStartMillis() <= 1
                                    || getRangeEnd(nextEs, reverse) != getRangeEnd(bestEs, reverse))) {
                                continue;
                            }
                            bestEs = nextEs;
                            bestIter = iter;
                        } else {
                            // Removal only affects iters; the underlying iterator is still
                            // disposed later by dispose.
                            candidates.remove();
                        }
                    }
                    if (bestIter != null) {
                        // Consume the chosen head, which was only peeked so far.
                        bestIter.next();
                        lastEnd = getRangeEnd(bestEs, reverse);
                        // discard segments overlapped by the selected one
                        List<ExporterSegment> retainList = retainLastExporterSegment ? new ArrayList<>() : null;
                        Iterator<PeekingIterator<ExporterSegment>> iterators = iters.iterator();
                        while (iterators.hasNext()) {
                            PeekingIterator<ExporterSegment> iter = iterators.next();
                            // Forward, heads are discarded while they start more than one
                            // millisecond before lastEnd: after best [10,20), heads starting at 18
                            // or earlier go and one starting at 19 stays. Every iterator is
                            // checked, including the one best came from, and each stops at its
                            // first head that starts late enough, relying on stream order.
                            while (iter.hasNext() && before.compare(getRangeStart(iter.peek(), reverse) + one, lastEnd) < 0) {
                                ExporterSegment toDiscard = iter.next();
                                // When retaining, a discarded segment that was its iterator's last
                                // one is kept, rewrapped at the chosen segment's first millisecond
                                // in iteration direction: its start going forward, its end minus
                                // one in reverse.
                                if (retainLastExporterSegment && !iter.hasNext()) {
                                    long newPacketTime = reverse ? bestEs.getEndMillis() - 1 : bestEs.getStartMillis();
                                    retainList.add(new TimeFlattenedExporterSegment(toDiscard, newPacketTime));
                                }
                            }
                        }
                        // Retained segments are returned first and the chosen segment after them,
                        // all through prefetched; with none retained, the chosen segment is
                        // returned directly.
                        if (retainLastExporterSegment && !retainList.isEmpty()) {
                            retainList.add(bestEs);
                            prefetched = retainList.iterator();
                            return new ImmutableSingleton<>(prefetched.next());
                        } else {
                            return new ImmutableSingleton<>(bestEs);
                        }
                    }
                }
                return null;
            }

            @Override
            public void dispose() {
                try {
                    for (ResourceIterator<ExporterSegment> iter : exporterSegmentIterators) {
                        try {
                            iter.dispose();
                        } catch (Exception e) {
                            LOGGER.warn(String.format("[%s] failed to close exporter segment iterator", instanceName), e);
                        }
                    }
                } finally {
                    super.dispose();
                }
            }
        };
    }

    /**
     * Start of a segment in iteration direction: its start time going forward, its end time in
     * reverse.
     */
    private static long getRangeStart(ExporterSegment exporterSegment, boolean reverse) {
        if (exporterSegment == null) {
            throw new IllegalArgumentException("exporterSegment is null");
        }
        return reverse ? exporterSegment.getEndMillis() : exporterSegment.getStartMillis();
    }

    /**
     * End of a segment in iteration direction: its end time going forward, its start time in
     * reverse.
     */
    private static long getRangeEnd(ExporterSegment exporterSegment, boolean reverse) {
        if (exporterSegment == null) {
            throw new IllegalArgumentException("exporterSegment is null");
        }
        return reverse ? exporterSegment.getStartMillis() : exporterSegment.getEndMillis();
    }

    /**
     * Reports whether dir holds at least one file, listed through FileFilters.isFileFilter(), that
     * some handler of versions accepts. Unlike createReaders it neither skips the lock file nor
     * checks for conflicting handlers, and an empty or unreadable directory gives false.
     */
    public static boolean isStoreDir(File dir, FlowStoreVersionDesc versions, int dataMagicNumber) {
        if (dir == null) {throw new IllegalArgumentException("dir is null");}
        if (versions == null) {throw new IllegalArgumentException("versions is null");}
        List<FlowStoreVersionHandler> handlers = versions.createHandlers(dataMagicNumber);
        for (File file : getFiles(dir, FileFilters.isFileFilter())) {
            for (FlowStoreVersionHandler handler : handlers) {
                if (handler.accept(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns, in write mode, the writer at index 0 followed by the readers in handler order; the
     * caller owns them and must close them. instanceName, metaIndexCacheGroup and jmxContext are
     * not checked here and are passed on as given.
     */
    public static ImmutableList<FlowStoreVersionReader> createReaders(String instanceName, FlowStoreConfig flowStoreConfig, FlowStoreVersionDesc versions, int dataMagicNumber,
                                                                      boolean readOnly, MetaIndexCacheGroup metaIndexCacheGroup, IndexCacheGroup indexCacheGroup, UnitBandCacheGroup unitBandCacheGroup,
                                                                      JmxContext jmxContext, PacketErrorHandler errorHandler) throws FlowStoreException {
        if (flowStoreConfig == null) {
            throw new IllegalArgumentException("flowStoreConfig is null");
        }
        if (versions == null) {
            throw new IllegalArgumentException("versions is null");
        }
        if (indexCacheGroup == null) {
            throw new IllegalArgumentException("indexCacheGroup is null");
        }
        if (unitBandCacheGroup == null) {
            throw new IllegalArgumentException("unitBandCacheGroup is null");
        }
        if (errorHandler == null) {
            throw new IllegalArgumentException("errorHandler is null");
        }
        if (jmxContext != null) {
            // Readers and writers register under the Writers/Readers sub-context, not directly in
            // the caller's context.
            jmxContext = jmxContext.subContext("Writers/Readers");
        }
        List<FlowStoreVersionHandler> handlers = versions.createHandlers(dataMagicNumber);
        long startMillis = System.currentTimeMillis();
        List<File> files = getFiles(flowStoreConfig.getStoreDir(), FileFilters.isFileFilter());
        long endMillis = System.currentTimeMillis();
        startMillis = endMillis;
        // This pass only validates: a file claimed by two handlers aborts with FlowStoreException
        // before any reader exists, and an unclaimed file is logged and left alone.
        for (File file : files) {
            if (file.getName().equals(LOCK_FILE_NAME)) {
                continue;
            }
            boolean accepted = false;
            for (FlowStoreVersionHandler handler : handlers) {
                if (handler.accept(file)) {
                    if (accepted) {
                        throw new FlowStoreException("conflicted file version resolution: " + file);
                    }
                    accepted = true;
                }
            }
            if (!accepted) {
                LOGGER.info(String.format("[%s] ignoring unrecognized file: %s", instanceName, file));
            }
        }
        endMillis = System.currentTimeMillis();
        ImmutableListBuilder<FlowStoreVersionReader> readers = new ImmutableListBuilder<>();
        startMillis = endMillis;
        try {
            // Read-only mode gives every handler, the first included, a chance to build a reader
            // and builds no writer; a handler that returns null contributes nothing.
            if (readOnly) {
                for (FlowStoreVersionHandler handler : handlers) {
                    FlowStoreVersionReader reader = handler.createReader(instanceName, flowStoreConfig, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup, jmxContext, errorHandler, readOnly);
                    if (reader != null) {
                        readers.add(reader);
                    }
                }
            } else {
                // the first handler is the writer; the others only read older files
                boolean hasRecoveryFile = false;
                for (int i = 1; i < handlers.size(); ++i) {
                    FlowStoreVersionHandler handler = handlers.get(i);
                    // hasRecoveryFile is asked before that handler's reader is created.
                    hasRecoveryFile |= handler.hasRecoveryFile();
                    FlowStoreVersionReader reader = handler.createReader(instanceName, flowStoreConfig, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup, jmxContext, errorHandler, readOnly);
                    if (reader != null) {
                        readers.add(reader);
                    }
                }
                if (!handlers.isEmpty()) {
                    FlowStoreVersionHandler handler = handlers.get(0);
                    if (hasRecoveryFile) {
                        // If any handler after the first reported a recovery file, the directory
                        // is listed again and every non-lock file is offered to the writer's
                        // handler, with the accept results ignored.
                        for (File file : getFiles(flowStoreConfig.getStoreDir(), FileFilters.isFileFilter())) {
                            if (!file.getName().equals(LOCK_FILE_NAME)) {
                                handler.accept(file);
                            }
                        }
                    }
                    // The writer is inserted in front; with an empty handler list the result stays
                    // empty.
                    readers.add(0, handler.createWriter(instanceName, flowStoreConfig, metaIndexCacheGroup, indexCacheGroup, unitBandCacheGroup, jmxContext, errorHandler));
                }
            }
            endMillis = System.currentTimeMillis();
            return readers.freeze();
        } catch (Exception e) {
            // On any failure every reader and writer built so far is closed, each failed close
            // only logged, and the original exception is rethrown.
            for (FlowStoreVersionReader reader : readers) {
                tryClose(instanceName, reader);
            }
            throw e;
        }
    }

    /**
     * The domain uses the fixed flow store domain name, with an instance name that is unique among
     * those this class has handed out.
     */
    public static JmxDomain createJmxDomain(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        String instanceName = getUniqueJmxInstanceName(name);
        return new JmxDomain(JMX_DOMAIN_NAME, instanceName);
    }

    private static String getUniqueJmxInstanceName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        synchronized (USED_JMX_INSTANCE_NAMES) {
            if (USED_JMX_INSTANCE_NAMES.add(name)) {
                return name;
            }
            // A taken name gets the lowest free numeric suffix from 2 upward, with no separator:
            // if "store" and "store2" are taken, the result is "store3".
            int i = 2;
            for (; ; ) {
                String candidate = name + i;
                if (USED_JMX_INSTANCE_NAMES.add(candidate)) {
                    return candidate;
                }
                ++i;
            }
        }
    }

    /**
     * Creates one Monitors instance shared by a tracer and a profiler, registers the tracer plus
     * the profiler's controller and five statistics beans in jmxDomain under the FlowStoreTasks
     * keys, and returns that shared instance.
     */
    public static Monitors registerMonitors(JmxDomain jmxDomain, String instanceName) {
        if (jmxDomain == null) {
            throw new IllegalArgumentException("jmxDomain is null");
        }
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        Monitors monitors = new Monitors();
        FlowStoreTaskTracer fsTracer = new FlowStoreTaskTracer(instanceName, monitors);
        jmxDomain.register(fsTracer, "Tracer", "FlowStoreTasks");
        FlowStoreTaskProfiler fsProfiler = new FlowStoreTaskProfiler(instanceName, monitors);
        jmxDomain.register(fsProfiler.getControllerBean(), "Profiler", "FlowStoreTasks");
        jmxDomain.register(fsProfiler.getTaskCountBean(), "Profiler", "FlowStoreTasks", "TaskCount");
        jmxDomain.register(fsProfiler.getTaskTotalTimeNanosBean(), "Profiler", "FlowStoreTasks", "TaskTotalTimeNanos");
        jmxDomain.register(fsProfiler.getTaskAverageTimeNanosBean(), "Profiler", "FlowStoreTasks", "TaskAverageTimeNanos");
        jmxDomain.register(fsProfiler.getTaskTotalTimeStringBean(), "Profiler", "FlowStoreTasks", "TaskTotalTime");
        jmxDomain.register(fsProfiler.getTaskAverageTimeStringBean(), "Profiler", "FlowStoreTasks", "TaskAverageTime");
        return monitors;
    }

}
