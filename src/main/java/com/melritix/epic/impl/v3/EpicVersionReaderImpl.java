package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.ResourceIteratorAdapter;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicVersionReader;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

//
// this class uses an AtomicReference instead of locks to enable concurrent reads and writes
// for thread safety but also isolation of updates from the file system for consistency of views.
//
final class EpicVersionReaderImpl<N, B, V, M>
        implements EpicVersionReader<N, B, V, M>
{
    private final String instanceName;
    private final File storeDir;
    private final BandMap<B> bandMap;
    private final UnitIndexCache<N, B, M> unitIndexCache;

    /**
     * Holds an immutable snapshot of the index file list. Each query calls get() once and works on
     * that snapshot, so a concurrent purge never changes a view in progress. Only purge() swaps
     * it, through compareAndSet.
     */
    private final AtomicReference<IndexFileList<N, B, V, M>> indexFileListRef = new AtomicReference<>();

    public EpicVersionReaderImpl(String instanceName,
            DataManager<N, B, V, M> dataManager,
            EpicStoreConfig epicStoreConfig,
            List<File> indexFiles,
            MetaIndexCacheGroup metaIndexCacheGroup,
            IndexCacheGroup indexCacheGroup,
            BandMap<B> bandMap)
            throws EpicStoreException
    {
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
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }

        this.instanceName = instanceName;

        this.storeDir = epicStoreConfig.getStoreDir();
        this.bandMap = bandMap;
        // Checked before any cache is built, so a missing or unreadable store fails the
        // constructor with EpicStoreException and not on a later query.
        if (!storeDir.exists() || !storeDir.canRead()) {
            throw new EpicStoreException("failed to access epic store directory: " + storeDir);
        }

        BandUnitIndexCache<N, B, M> bandUnitIndexCache = new BandUnitIndexCache<>(indexCacheGroup, dataManager);
        this.unitIndexCache = new UnitIndexCache<>(metaIndexCacheGroup, dataManager, bandMap, bandUnitIndexCache);

        // The reference is filled before the constructor returns, so get() in the query methods
        // never sees the initial null.
        IndexFileList<N, B, V, M> indexFileList = EpicStoreFileOps.readIndexFileList(dataManager, unitIndexCache, storeDir, indexFiles);
        indexFileListRef.set(indexFileList);
    }

    @Override
    public String getInstanceName()
    {
        return instanceName;
    }

    @Override
    public List<Path<N>> queryNodePaths(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, EpicQueryTracer queryTracer)
    {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        // This class does not index nodes
        return Collections.emptyList();
    }

    @Override
    public Long queryBandTimeRangeStart()
    {
        return indexFileListRef.get().getStartTime();
    }

    @Override
    public Long queryBandTimeRangeEnd()
    {
        // A null end passes through unchanged. Long.MAX_VALUE is kept because adding 1 would wrap
        // it to Long.MIN_VALUE. Example: a stored end of 1000 is reported as 1001, which works as
        // an exclusive end where start == end means an empty range.
        Long end = indexFileListRef.get().getEndTime();
        if (end != null) {
            // make the end time 1 millisecond greater than real end time (except Long.MAX_VALUE)
            end = (end == Long.MAX_VALUE) ? end : (end + 1);
        }
        return end;
    }

    @Override
    public Long queryBandTimeRangeStart(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer)
    {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        // this class does not index nodes; start time only avaliable for root
        if (!nodePath.isRoot()) {
            return null;
        }

        return indexFileListRef.get().getStartTime();
    }

    @Override
    public Long queryBandTimeRangeEnd(Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer)
    {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }

        // this class does not index nodes; end time only avaliable for root
        if (!nodePath.isRoot()) {
            return null;
        }

        // Same adjustment as queryBandTimeRangeEnd(): 1000 becomes 1001, and Long.MAX_VALUE is
        // kept to avoid overflow.
        Long end = indexFileListRef.get().getEndTime();
        if (end != null) {
            // make the end time 1 millisecond greater than real end time (except Long.MAX_VALUE)
            end = (end == Long.MAX_VALUE) ? end : (end + 1);
        }
        return end;
    }

    @Override
    public List<BandPath<N, B>> queryBandPaths(Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, EpicQueryTracer queryTracer)
    {
        if (nodePath == null) {
            throw new IllegalArgumentException("nodePath is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }

        // this store does not support queries directly to a node
        // if a query is NOT for the root node or
        // if the start and end times are the same (which means everything is excluded),
        // then return an empty list
        if (startMillis == endMillis || !nodePath.isRoot()) {
            return Collections.emptyList();
        }

        // find all units in the specified time range
        // and gather the band identities for each unit
        Set<BandIdentity<B>> bandIdentities = new HashSet<>();
        // A band stored in several units is collected once by the set. The band order in the
        // result is therefore unspecified.
        Iterator<Unit<N, B, V, M>> iter = queryUnits(startMillis, endMillis, false, timeFilter, queryTracer);
        while (iter.hasNext()) {
            Unit<N, B, V, M> unit = iter.next();
            bandIdentities.addAll(unit.getBandIdentities());
        }

        // extract the bands from identities
        List<B> bands = new ArrayList<>(bandIdentities.size());
        for (BandIdentity<B> bandIdentity : bandIdentities) {
            bands.add(bandIdentity.getBand());
        }

        return EpicCommonUtils.toBandPaths(nodePath, bands);
    }

    @Override
    public ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments(BandPath<N, B> bandPath, final long startMillis, final long endMillis, final boolean reverse, final TimeFilter timeFilter, final EpicQueryTracer queryTracer)
    {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (startMillis > endMillis) {
            throw new IllegalArgumentException("startMillis is greater than endMillis");
        }

        // since this store does not support queries directly to a node and
        // if the start and end times are the same (which means everything is excluded)
        // or the band path is NOT for the root node node,
        // return an empty list
        if (startMillis == endMillis || !bandPath.getNodePath().isRoot()) {
            return CollectionUtils.<BandSegment<N, B, V, M>>emptyResourceIterator();
        }

        // A band that bandMap does not know has no stored segments, so no units are read.
        final BandIdentity<B> bandIdentity = bandMap.getBandIdentity(bandPath.getBand());
        if (bandIdentity == null) {
            // band does not exist
            return CollectionUtils.emptyResourceIterator();
        }

        // The field initializer runs when this iterator is created, so the index list snapshot is
        // taken at call time, not at the first next().
        return new ResourceIteratorAdapter<BandSegment<N, B, V, M>>(new AbstractIterator<BandSegment<N, B, V, M>>() {
            private final Iterator<Unit<N, B, V, M>> units = queryUnits(startMillis, endMillis, reverse, timeFilter, queryTracer);
            private Iterator<BandSegment<N, B, V, M>> bandSegments;

            @Override
            @SuppressWarnings("AssignmentToNull")
            protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext()
            {
                // This loops past units that lack the band and past exhausted segment lists. When
                // the band unit is null, the old exhausted iterator stays, so the loop continues.
                // It returns null only when no units remain.
                while (bandSegments == null || !bandSegments.hasNext()) {
                    if (!units.hasNext()) {
                        return null;
                    }

                    Unit<N, B, V, M> unit = units.next();
                    BandUnit<N, B, V, M> bandUnit = unit.getBandUnit(bandIdentity, queryTracer);
                    if (bandUnit != null) {
                        bandSegments = bandUnit.getBandSegments(startMillis, endMillis, reverse, timeFilter).iterator();
                    }

                    // if the band unit is not found, bandSegments is unchanged
                    // and the loop moves on to the next unit
                }

                // Reached only when bandSegments is non-null and hasNext() is true.
                return new ImmutableSingleton<>(bandSegments.next());
            }
        });
    }

    private Iterator<Unit<N, B, V, M>> queryUnits(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer)
    {
        if (startMillis > endMillis) {
            // this should never happen since caller asserts the time range is valid
            throw new IllegalArgumentException("start time is greater than end time");
        }

        if (startMillis == endMillis) {
            // empty time range
            return CollectionUtils.emptyIterator();
        }

        // A single snapshot keeps the emptiness check, the bounds and the iteration consistent
        // with each other.
        IndexFileList<N, B, V, M> indexes = indexFileListRef.get();
        if (indexes.isEmpty()) {
            return CollectionUtils.emptyIterator();
        }

        // The list is narrowed only when the range does not cover it. Example: a list spanning
        // 100–500 queried with 0–1000 is iterated whole. Emptiness is checked first, before these
        // bounds are used.
        if((startMillis > indexes.getStartTime()) || (endMillis < indexes.getEndTime())){
            indexes = indexes.subListByTime(startMillis, endMillis);
        }

        return indexes.iterator(reverse, timeFilter, queryTracer);
    }

    @Override
    public long getPurgeableStoredSize()
    {
        long totalFileSize = 0;
        // removeBefore() runs on the snapshot and its new list is discarded. It only finds which
        // files are older than now. Each counts its index file plus its data file, and
        // File.length() gives 0 for a missing file.
        List<File> indexFiles = indexFileListRef.get().removeBefore(System.currentTimeMillis(), false).getSecond();
        for (File indexFile : indexFiles) {
            File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
            totalFileSize += indexFile.length();
            totalFileSize += dataFile.length();
        }
        return totalFileSize;
    }

    @Override
    public List<File> backup()
            throws EpicStoreException
    {
        try {
            List<File> files = new ArrayList<>();
            // A pair is skipped unless both files exist, so the result always holds matched
            // index/data pairs in snapshot order.
            List<File> indexFiles = indexFileListRef.get().getFiles();
            for (File indexFile : indexFiles) {
                File dataFile = EpicStoreUtils.getDataFileForIndexFile(indexFile);
                if (!indexFile.exists() || !dataFile.exists()) {
                    continue;
                }
                files.add(indexFile);
                files.add(dataFile);
            }
            return files;
        } catch (Exception e) {
            throw new EpicStoreException("backup failed", e);
        }
    }

    @Override
    public List<File> purgeBefore(long endTimeMillis)
    {
        return purge(oldState -> oldState.removeBefore(endTimeMillis, false));
    }

    @Override
    public List<File> purgeOldest(long sizeBytes)
    {
        return purge(oldState -> oldState.removeOldest(sizeBytes, false));
    }

    /**
     * This is an optimistic retry loop. f may run several times on different snapshots, so it must
     * not have side effects. Caches are invalidated only after compareAndSet wins, so a lost
     * attempt touches nothing. The result lists index files first, then their data files in the
     * same order. Example: [a.idx, b.idx] gives [a.idx, b.idx, a.dat, b.dat]. No file is deleted
     * here.
     */
    private List<File> purge(Function<IndexFileList<N, B, V, M>, ImmutablePair<IndexFileList<N, B, V, M>, List<File>>> f)
    {
        // purge from the list while there is a possibility to collide with a concurrent update
        while (true) {
            IndexFileList<N, B, V, M> oldState = indexFileListRef.get();
            ImmutablePair<IndexFileList<N, B, V, M>, List<File>> purgedIndexes = f.apply(oldState);
            List<File> indexFiles = purgedIndexes.getSecond();

            // update list
            IndexFileList<N, B, V, M> newState = purgedIndexes.getFirst();
            if (indexFileListRef.compareAndSet(oldState, newState)) {
                if (!indexFiles.isEmpty()) {
                    // update the caches
                    for (File indexFile : indexFiles) {
                        unitIndexCache.invalidate(indexFile);
                    }
                    List<File> allFiles = new ArrayList<>(indexFiles);
                    for (File indexFile : indexFiles) {
                        allFiles.add(EpicStoreUtils.getDataFileForIndexFile(indexFile));
                    }
                    return allFiles;
                }
                return CollectionUtils.emptyImmutableList();
            }
        }
    }
    @Override
    public void close()
    {
    }
}
