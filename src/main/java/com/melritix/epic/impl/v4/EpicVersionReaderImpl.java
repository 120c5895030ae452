/*
 * Answers time-range queries over a store made of index files, each paired with a data file, and
 * purges old pairs. The constructor checks that the store directory is readable, builds a unit
 * index cache layered over a band unit index cache, and reads the index file list, which is then
 * held in an AtomicReference. Node, band and segment queries resolve a path to an identity through
 * the directory map and then walk the units returned by queryUnits, which narrows the current list
 * to the requested time range. Purges compute a reduced list from the current one, install it with
 * compareAndSet, evict each removed index file from the unit index cache and return the removed
 * files.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.ResourceIteratorAdapter;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicVersionReader;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;

import java.io.File;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The type parameters are passed through unchanged to the caches, the index list and the units;
 * this class never inspects N, B, V or M values itself.
 */
final class EpicVersionReaderImpl<N, B, V, M> implements EpicVersionReader<N, B, V, M> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String instanceName;
    /**
     * Resolves node and band paths to identities; a null result is treated as an unknown path and
     * yields an empty or null query result.
     */
    private final DirectoryMap<N, B> directoryMap;
    /**
     * Kept so purge can evict the cached index of each removed index file; the constructor also
     * hands it to readIndexFileList.
     */
    private final UnitIndexCache<N, B, M> unitIndexCache;
    /**
     * Holds the current index list; after construction it is replaced only by purge through
     * compareAndSet, and each query reads it once.
     */
    private final AtomicReference<IndexFileList<N, B, V, M>> indexFileListRef;

    public EpicVersionReaderImpl(
            String instanceName,
            DataManager<N, B, V, M> dataManager,
            EpicStoreConfig epicStoreConfig,
            List<File> indexFiles,
            MetaIndexCacheGroup metaIndexCacheGroup,
            IndexCacheGroup indexCacheGroup,
            DirectoryMap<N, B> directoryMap) throws EpicStoreException {
        this.indexFileListRef = new AtomicReference<>();

        // Every argument is required; a null one fails with IllegalArgumentException before the
        // store directory is looked at.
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
        if (directoryMap == null) {
            throw new IllegalArgumentException("directoryMap is null");
        }

        // A missing or unreadable store directory fails construction with EpicStoreException, so
        // no reader exists for it.
        File storeDir = epicStoreConfig.getStoreDir();
        if (storeDir.exists() && storeDir.canRead()) {
            this.instanceName = instanceName;
            this.directoryMap = directoryMap;

            // The band-level cache uses indexCacheGroup, and the unit-level cache wraps it
            // together with metaIndexCacheGroup and the directory map; only the unit-level cache
            // is kept in a field.
            BandUnitIndexCache<N, B, M> bandUnitIndexCache = new BandUnitIndexCache<>(
                    instanceName,
                    indexCacheGroup,
                    dataManager);
            unitIndexCache = new UnitIndexCache<>(
                    instanceName,
                    metaIndexCacheGroup,
                    dataManager,
                    directoryMap,
                    bandUnitIndexCache);
            // Reading the list needs the unit cache, so it must come after the caches are built;
            // the result is the first state that every query and purge starts from.
            IndexFileList<N, B, V, M> indexFileList = EpicStoreFileOps.readIndexFileList(
                    instanceName,
                    dataManager,
                    unitIndexCache,
                    storeDir,
                    indexFiles);
            indexFileListRef.set(indexFileList);
        } else {
            throw new EpicStoreException("failed to access epic store directory: " + storeDir);
        }
    }

    /**
     * Does nothing; the caches and the index list are left as they are.
     */
    @Override
    public void close() {
    }

    //
    // Symbol table query methods
    //

    @Override
    public List<Path<N>> queryNodePaths(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, EpicQueryTracer queryTracer) {
        // Collects the child node paths of nodePath found in any unit overlapping the time range,
        // or the whole subtree below it when recurseNodes is set; a node found in several units
        // appears once.
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        // An inverted range is a caller error, while an empty range (start equal to end) is a
        // valid query that matches nothing.
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        NodeIdentity<N> parentNodeIdentity;
        // The directory lookup runs only for a non-empty range; an unknown path returns an empty
        // list rather than failing.
        if (startMillis == endMillis || (parentNodeIdentity = this.directoryMap.getNodeIdentity(nodePath)) == null) {
            return Collections.emptyList();
        }

        Set<NodeIdentity<N>> nodeIdentities = new HashSet<>();
        // The false argument walks units in forward time order; the order has no effect on the
        // result because identities go into a set.
        Iterator<Unit<N, B, V, M>> iter = queryUnits(startMillis, endMillis, false, timeFilter, queryTracer);
        while (iter.hasNext()) {
            Unit<N, B, V, M> unit = iter.next();
            if (recurseNodes) {
                List<NodeIdentity<N>> toQuery = new ArrayList<>();
                toQuery.add(parentNodeIdentity);
                // toQuery grows inside the loop, giving a breadth-first walk: with parent P having
                // children A and B, and A having child C, toQuery goes from [P] to [P,A,B] to
                // [P,A,B,C], and the loop ends once i passes entries that add no children.
                for (int i = 0; i < toQuery.size(); i++) {
                    NodeIdentity<N> queryIdentity = toQuery.get(i);
                    List<NodeIdentity<N>> results = unit.getNodeIdentities(queryIdentity);
                    nodeIdentities.addAll(results);
                    toQuery.addAll(results);
                }
            } else {
                // Without recursion only the direct children of the parent in this unit are added.
                nodeIdentities.addAll(unit.getNodeIdentities(parentNodeIdentity));
            }
        }
        // Each collected identity becomes its path; the list is built from a HashSet, so no
        // ordering is set here.
        return FunctionUtils.map(nodeIdentities, NodeIdentity::getNodePath);
    }

    @Override
    public String getInstanceName() {
        return this.instanceName;
    }

    /**
     * Like queryNodePaths, but gathers the bands attached to the parent node, or to every node in
     * its subtree when recurseNodes is set.
     */
    @Override
    public List<BandPath<N, B>> queryBandPaths(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, EpicQueryTracer queryTracer) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        NodeIdentity<N> parentNodeIdentity;
        if (startMillis == endMillis || (parentNodeIdentity = this.directoryMap.getNodeIdentity(nodePath)) == null) {
            return Collections.emptyList();
        }

        Set<BandIdentity<N, B>> bandIdentities = new HashSet<>();
        Iterator<Unit<N, B, V, M>> iter = queryUnits(startMillis, endMillis, false, timeFilter, queryTracer);
        while (iter.hasNext()) {
            Unit<N, B, V, M> unit = iter.next();
            if (recurseNodes) {
                List<NodeIdentity<N>> toQuery = new ArrayList<>();
                toQuery.add(parentNodeIdentity);
                // Bands are taken from each visited node, while child nodes are queued only so
                // their own bands get visited; child node identities are not part of the result.
                for (int i = 0; i < toQuery.size(); i++) {
                    NodeIdentity<N> queryIdentity = toQuery.get(i);
                    bandIdentities.addAll(unit.getBandIdentities(queryIdentity));
                    toQuery.addAll(unit.getNodeIdentities(queryIdentity));
                }
            } else {
                bandIdentities.addAll(unit.getBandIdentities(parentNodeIdentity));
            }
        }
        return FunctionUtils.map(bandIdentities, BandIdentity::getBandPath);
    }

    //
    // Epic data time range query methods
    //

    @Override
    public Long queryBandTimeRangeStart() {
        // Start of the whole current index list, without looking at any node.
        return this.indexFileListRef.get().getStartTime();
    }

    @Override
    public Long queryBandTimeRangeEnd() {
        Long end = this.indexFileListRef.get().getEndTime();
        // The stored end is returned as one past it, e.g. 999 gives 1000; Long.MAX_VALUE is
        // returned as is because adding one would wrap to Long.MIN_VALUE, and a null end stays
        // null.
        return end != null ? (end == Long.MAX_VALUE ? end : end + 1) : null;
    }

    @Override
    public Long queryBandTimeRangeStart(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        // An unknown node path gives null, the same result as a known node that no unit holds data
        // for.
        NodeIdentity<N> nodeIdentity = this.directoryMap.getNodeIdentity(nodePath);
        if (nodeIdentity != null) {
            // the first unit in time order holding data for the node gives the start time
            Iterator<Unit<N, B, V, M>> unitIterator = queryUnits(Long.MIN_VALUE, Long.MAX_VALUE, false, null, queryTracer);
            while (unitIterator.hasNext()) {
                Unit<N, B, V, M> unit = unitIterator.next();
                // recurseNodes is passed to the unit, which decides whether descendants count
                // toward the start time.
                Long start = unit.getStartTimeMillis(nodeIdentity, recurseNodes);
                if (start != null) {
                    return start;
                }
            }
        }
        return null;
    }

    @Override
    public Long queryBandTimeRangeEnd(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer) {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        // Mirror of the start query: units are walked newest first over the full time range with
        // no filter, and the first non-null end a unit reports is returned.
        NodeIdentity<N> nodeIdentity = this.directoryMap.getNodeIdentity(nodePath);
        if (nodeIdentity != null) {
            // the first unit in reverse time order holding data for the node gives the end time
            Iterator<Unit<N, B, V, M>> unitIterator = queryUnits(Long.MIN_VALUE, Long.MAX_VALUE, true, null, queryTracer);
            while (unitIterator.hasNext()) {
                Unit<N, B, V, M> unit = unitIterator.next();
                Long end = unit.getEndTimeMillis(nodeIdentity, recurseNodes);
                if (end != null) {
                    return end;
                }
            }
        }
        return null;
    }

    /**
     * Returns a lazy iterator over the band's segments in the time range, walking units in reverse
     * time order when reverse is set and passing the same flag to each unit's segments.
     */
    @Override
    public ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments(BandPath<N, B> bandPath, long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }
        // An empty range and an unknown band path both give an empty iterator without touching the
        // index list.
        if (startMillis == endMillis) {
            return CollectionUtils.emptyResourceIterator();
        }

        BandIdentity<N, B> bandIdentity = this.directoryMap.getBandIdentity(bandPath);
        if (bandIdentity == null) {
            return CollectionUtils.emptyResourceIterator();
        }

        return new ResourceIteratorAdapter<>(new AbstractIterator<>() {

            // The unit iterator is created when this anonymous iterator is built, so it walks the
            // index list read at the time of the call.
            private final Iterator<Unit<N, B, V, M>> units = queryUnits(startMillis, endMillis, reverse, timeFilter, queryTracer);
            // Segments of the current unit's band; null until the first unit holding this band is
            // found.
            private Iterator<BandSegment<N, B, V, M>> bandSegments;

            //
            // Iterator methods
            //

            @Override
            protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext() {
                // Loops until a segment is available or the units run out: units that lack the
                // band are skipped, an exhausted segment iterator moves on to the next unit, and
                // returning null ends the iteration.
                for (; ; ) {
                    if (this.bandSegments != null && this.bandSegments.hasNext()) {
                        return new ImmutableSingleton<>(this.bandSegments.next());
                    }
                    if (!this.units.hasNext()) {
                        return null;
                    }
                    BandUnit<N, B, V, M> bandUnit = this.units.next().getBandUnit(bandIdentity, queryTracer);
                    if (bandUnit != null) {
                        // Each unit's segments are cut to the same time range, direction and
                        // filter as the whole query.
                        this.bandSegments = bandUnit.getBandSegments(startMillis, endMillis, reverse, timeFilter).iterator();
                    }
                }
            }
        });
    }

    /**
     * Shared entry point for walking units: it validates the range, reads the index list once and
     * returns that list's iterator, so the walk stays on the list read here even if a purge
     * installs a new one meanwhile.
     */
    private Iterator<Unit<N, B, V, M>> queryUnits(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer) {
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("start time is greater than end time");
        }
        if (startMillis == endMillis) {
            return CollectionUtils.emptyIterator();
        }

        IndexFileList<N, B, V, M> indexes = this.indexFileListRef.get();
        // An empty list returns early, before its start and end times are read.
        if (indexes.isEmpty()) {
            return CollectionUtils.emptyIterator();
        }

        // The sublist is built only when the request does not cover the whole list; e.g. a list
        // spanning 100 to 500 queried from Long.MIN_VALUE to Long.MAX_VALUE is iterated as is,
        // while a query from 200 to 300 narrows it.
        if (startMillis > indexes.getStartTime() || endMillis < indexes.getEndTime()) {
            indexes = indexes.subListByTime(startMillis, endMillis);
        }

        return indexes.iterator(reverse, timeFilter, queryTracer);
    }

    //
    // Store management methods
    //

    @Override
    public long getPurgeableStoredSize() {
        // Runs removeBefore with the current time on the current list and sums the index and data
        // file sizes it would remove; the reduced list is discarded, so nothing is purged here.
        long totalFileSize = 0;
        ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileList.IndexFileInfo>> purgeResults = this.indexFileListRef.get().removeBefore(System.currentTimeMillis(), false);
        List<IndexFileList.IndexFileInfo> indexFileInfos = purgeResults.getSecond();
        for (IndexFileList.IndexFileInfo indexFileInfo : indexFileInfos) {
            File indexFile = indexFileInfo.getFile();
            // The data file is derived from the index file; File.length gives 0 for a file that
            // doesn't exist, so a missing file adds nothing to the total.
            File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
            totalFileSize += indexFile.length();
            totalFileSize += dataFile.length();
        }
        return totalFileSize;
    }

    @Override
    public List<File> backup() throws EpicStoreException {
        // Lists index and data files of the current list in pairs, index file first, skipping any
        // pair where either file is missing; any exception raised while listing is wrapped in
        // EpicStoreException.
        try {
            List<File> files = new ArrayList<>();
            List<File> indexFiles = this.indexFileListRef.get().getFiles();
            for (File indexFile : indexFiles) {
                File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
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
        // The age, the span from the cutoff to now, is formatted only for the log reason, which
        // also prints the cutoff as date and time.
        String age = new TimeIntervalFormat().format(System.currentTimeMillis() - endTimeMillis);
        return this.purge(
                oldState -> oldState.removeBefore(endTimeMillis, false),
                String.format("request to purge data older than %1$tF %1$tT (age %2$s)", endTimeMillis, age));
    }

    @Override
    public List<File> purgeOldest(long sizeBytes) {
        // The size is formatted only for the log reason; removeOldest gets the raw byte count.
        String sizeString = new MetricSystemFormat("b", true).format(sizeBytes);
        return this.purge(
                oldState -> oldState.removeOldest(sizeBytes, false),
                String.format("request to purge %s of data", sizeString));
    }

    /**
     * Applies f to the current list, installs the reduced list, logs each removed index and data
     * pair, evicts it from the unit index cache and returns all removed files, each index file
     * before its data file; no file is deleted here.
     */
    private List<File> purge(
            Function<IndexFileList<N, B, V, M>, ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileList.IndexFileInfo>>> f,
            String reason) {
        List<IndexFileList.IndexFileInfo> indexFileInfos;
        for (; ; ) {
            // retry until the purged index list replaces the current one atomically
            IndexFileList<N, B, V, M> oldState = this.indexFileListRef.get();
            // f may run several times when another purge installs a list first, so it must compute
            // its result from oldState alone and change nothing else.
            ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileList.IndexFileInfo>> purgedIndexes = f.apply(oldState);
            indexFileInfos = purgedIndexes.getSecond();
            IndexFileList<N, B, V, M> newState = purgedIndexes.getFirst();
            // compareAndSet compares references, so it fails only if another purge installed a new
            // list after the get above; the loop then recomputes from that newer list.
            if (this.indexFileListRef.compareAndSet(oldState, newState)) {
                break;
            }
        }
        // When nothing was removed, the empty immutable list is returned and nothing is logged or
        // evicted.
        if (!indexFileInfos.isEmpty()) {
            List<File> allFiles = new ArrayList<>();
            Format bytesFormat = new MetricSystemFormat("b", true);
            for (IndexFileList.IndexFileInfo indexFileInfo : indexFileInfos) {
                File indexFile = indexFileInfo.getFile();
                File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
                allFiles.add(indexFile);
                allFiles.add(dataFile);
                // log file purge
                long sizeBytes = indexFile.length() + dataFile.length();
                LOGGER.info(String.format("[%1$s] purging %2$s/%3$s having size %4$s and data from %5$tF %5$tT to %6$tF %6$tT; reason: %7$s",
                        this.instanceName,
                        indexFile.getName(),
                        dataFile.getName(),
                        bytesFormat.format(sizeBytes),
                        indexFileInfo.getStartTime(),
                        indexFileInfo.getEndTime(),
                        reason));
                // remove file from cache
                this.unitIndexCache.invalidate(indexFile);
            }
            return allFiles;
        }
        return CollectionUtils.emptyImmutableList();
    }
}
