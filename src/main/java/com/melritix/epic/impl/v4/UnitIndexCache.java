package com.melritix.epic.impl.v4;

import com.google.common.cache.Weigher;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.LookupCache;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.XF;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Caches parsed unit indexes keyed by index file, inside a shared lookup cache group. A miss reads
 * and parses the file.
 */
final class UnitIndexCache<N, B, M> {

    private final LookupCache<File, UnitIndexImpl<N, B, M>> cache;

    /**
     * Constructor.
     *
     * @param instanceName        db instance name
     * @param cacheGroup          the lookup cache group the cache belongs to
     * @param dataManager         the data manager
     * @param directoryMap        the directory map
     * @param bandUnitIndexCache  the band unit index cache
     */
    public UnitIndexCache(String instanceName, MetaIndexCacheGroup cacheGroup, DataManager<N, B, ?, M> dataManager, DirectoryMap<N, B> directoryMap, BandUnitIndexCache<N, B, M> bandUnitIndexCache) {
        if (instanceName == null) {
            throw new IllegalArgumentException("instanceName is null");
        }
        if (cacheGroup == null) {
            throw new IllegalArgumentException("cacheGroup is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (directoryMap == null) {
            throw new IllegalArgumentException("directoryMap is null");
        }
        if (bandUnitIndexCache == null) {
            throw new IllegalArgumentException("bandUnitIndexCache is null");
        }

        // The loader captures the constructor arguments. Read or parse failures reach get()
        // wrapped in ExecutionException.
        XF<File, UnitIndexImpl<N, B, M>> lookupFunc = file -> EpicStoreFileOps.readUnitIndex(instanceName, file, dataManager, directoryMap, bandUnitIndexCache);
        // Entries are weighted by the index length, so the group's budget counts that length, not
        // the number of entries.
        Weigher<File, UnitIndexImpl<N, B, M>> weigher = (file, unitIndex) -> unitIndex.length();

        this.cache = cacheGroup.addCache(lookupFunc, weigher);
    }

    /**
     * Gets a unit index for a data file.
     *
     * @param indexFile     the index file for the unit
     * @param queryTracer   query tracing
     * @return a unit index
     */
    public UnitIndex<N, B, M> get(final File indexFile, final EpicQueryTracer queryTracer) throws IOException, InvalidDataException {
        try {
            // A listener is created only when tracing. startNanos is taken when the listener is
            // built, just before the lookup, so on a miss the elapsed time includes loading the
            // file.
            LookupCache.GetListener listener = queryTracer == null ? null : new LookupCache.AbstractGetListener() {
                private final long startNanos = System.nanoTime();

                @Override
                public void getSucceeded(int weight, boolean cacheMiss) {
                    long elapsedNanos = System.nanoTime() - this.startNanos;
                    queryTracer.unitIndexLoaded(weight, cacheMiss, elapsedNanos);
                }
            };

            return this.cache.get(indexFile, listener);
        }
        catch (ExecutionException e) {
            // The declared checked causes are rethrown unchanged. Any other cause, or e itself
            // when there is no cause, is wrapped in RuntimeException so the method signature
            // holds.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException)cause;
            }
            if (cause instanceof InvalidDataException) {
                throw (InvalidDataException)cause;
            }
            if (cause == null) {
                cause = e;
            }
            throw new RuntimeException("unhandled exception", cause);
        }
    }

    /**
     * Invalidates the cache entry for the unit index belonging to the specified index file, if exists.
     *
     * @param indexFile    the index file corresponding to the unit index
     */
    public void invalidate(File indexFile) {
        // Needed whenever an index file changes or is removed. Otherwise later get() calls keep
        // returning the earlier parse.
        this.cache.invalidate(indexFile);
    }

}
