/*
 * Caches parsed unit indexes keyed by index file, inside a shared cache group. On a miss the cache
 * loads the file through EpicStoreFileOps.readUnitIndex, and each entry is weighted by the parsed
 * index's length so the group can bound the cache by size. Callers reach an index through get,
 * which reports timing to an optional tracer and turns loader failures back into the checked
 * exceptions the loader threw. invalidate drops an entry so that the next get rereads the file.
 */
package com.melritix.epic.impl.v3;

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

final class UnitIndexCache<N, B, M> {
    private final LookupCache<File, UnitIndexImpl<N, B, M>> cache;

    /**
     * @param cacheGroup            cache group
     * @param dataManager           data manager
     * @param bandMap               band map
     * @param bandUnitIndexCache    band unit index cache
     */
    public UnitIndexCache(MetaIndexCacheGroup cacheGroup, final DataManager<N, B, ?, M> dataManager, final BandMap<B> bandMap, final BandUnitIndexCache<N, B, M> bandUnitIndexCache) {
        if (cacheGroup == null) {
            throw new IllegalArgumentException("cacheGroup is null");
        }
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (bandMap == null) {
            throw new IllegalArgumentException("bandMap is null");
        }
        if (bandUnitIndexCache == null) {
            throw new IllegalArgumentException("bandUnitIndexCache is null");
        }

        XF<File, UnitIndexImpl<N, B, M>> lookupFunc = new XF<File, UnitIndexImpl<N, B, M>>() {
            @Override
            public UnitIndexImpl<N, B, M> f(File file) throws IOException, InvalidDataException  {
                return EpicStoreFileOps.readUnitIndex(file, dataManager, bandMap, bandUnitIndexCache);
            }
        };

        Weigher<File, UnitIndexImpl<N, B, M>> weigher = new Weigher<File, UnitIndexImpl<N, B, M>>() {
            @Override
            public int weigh(File file, UnitIndexImpl<N, B, M> unitIndex) {
                // The weight equals UnitIndexImpl.length, which is a fixed amount plus the byte
                // length of the band unit index table.
                return unitIndex.length();
            }
        };

        cache = cacheGroup.<File, UnitIndexImpl<N, B, M>>addCache(lookupFunc, weigher);
    }

    public UnitIndex<N, B, M> get(File indexFile, final EpicQueryTracer queryTracer) throws IOException, InvalidDataException {
        try {
            // No listener is built without a tracer. The start time is taken when the listener is
            // created, just before the lookup, so the reported elapsed time covers the cache
            // lookup and any file load on a miss.
            LookupCache.GetListener listener = queryTracer == null ? null : new LookupCache.AbstractGetListener() {
                private final long startNanos = System.nanoTime();
                @Override
                public void getSucceeded(int weight, boolean cacheMiss) {
                    long elapsedNanos = System.nanoTime() - startNanos;
                    queryTracer.unitIndexLoaded(weight, cacheMiss, elapsedNanos);
                }
            };
            return cache.get(indexFile, listener);
        } catch (ExecutionException e) {
            // The loader's IOException and InvalidDataException arrive wrapped; they are rethrown
            // as themselves so callers see the declared checked types.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof InvalidDataException) {
                throw (InvalidDataException) cause;
            } else {
                // With no cause, the ExecutionException itself becomes the cause, so its stack
                // trace is kept.
                if (cause == null) {
                    cause = e;
                }
                throw new RuntimeException("unhandled exception", cause);
            }
        }
    }

    /**
     * Invalidate a cache entry if it exists.
     *
     * @param indexFile index file
     */
    public void invalidate(File indexFile) {
        cache.invalidate(indexFile);
    }
}
