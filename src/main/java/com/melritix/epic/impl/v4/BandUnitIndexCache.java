/*
 * Keeps parsed band unit indexes in a lookup cache registered with a shared cache group, loading a
 * missing one by reading its region of the index file with the data handler found through the data
 * manager. Entries are weighed by region length, so larger indexes use more of the group's budget.
 * get attaches an optional tracer listener that reports weight, cache miss and elapsed time, and
 * turns the cache's ExecutionException back into the loader's IOException or InvalidDataException.
 */
package com.melritix.epic.impl.v4;

import com.google.common.cache.Weigher;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.LookupCache;
import com.melritix.epic.impl.util.XF;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

final class BandUnitIndexCache<N, B, M> {
    private final LookupCache<Key, BandUnitIndex<N, B, M>> cache;

    public BandUnitIndexCache(String instanceName, IndexCacheGroup cacheGroup, DataManager<N, B, ?, M> dataManager) {
        if (instanceName == null) throw new IllegalArgumentException("instanceName is null");
        if (cacheGroup == null) throw new IllegalArgumentException("cacheGroup is null");
        if (dataManager == null) throw new IllegalArgumentException("dataManager is null");
        // The loader sees only the key, so the key must carry every argument readBandUnitIndex
        // needs; an unknown handler id fails the load with InvalidDataException.
        XF<Key, BandUnitIndex<N, B, M>> lookupFunc = key -> {
            DataHandler<N, B, ?, M> dataHandler = dataManager.getDataHandler(key.getDataHandlerId());
            if (dataHandler == null) throw new InvalidDataException("unknown data handler id: " + key.getDataHandlerId());
            return EpicStoreFileOps.readBandUnitIndex(instanceName, key.getIndexFile(), key.getBandIdentity(), dataHandler, key.getStartOffset(), key.getLength());
        };
        // The weight is the length stored in the key, not a measure of the loaded object.
        Weigher<Key, BandUnitIndex<N, B, M>> weigher = (key, bandUnitIndex) -> key.getLength();
        cache = cacheGroup.addCache(lookupFunc, weigher);
    }

    public BandUnitIndex<N, B, M> get(File indexFile, BandIdentity<N, B> bandIdentity, int dataHandlerId, int startOffset, int length, EpicQueryTracer queryTracer) throws IOException, InvalidDataException {
        if (indexFile == null) throw new IllegalArgumentException("indexFile is null");
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        try {
            // No listener is made without a tracer. startNanos is taken when the listener is
            // built, just before cache.get, so the reported time includes any load on a miss.
            LookupCache.GetListener listener = (queryTracer == null) ? null : new LookupCache.AbstractGetListener() {
                private final long startNanos = System.nanoTime();
                @Override
                public void getSucceeded(int weight, boolean cacheMiss) {
                    long elapsedNanos = System.nanoTime() - startNanos;
                    queryTracer.bandUnitIndexLoaded(weight, cacheMiss, elapsedNanos);
                }
            };
            return cache.get(new Key(indexFile, bandIdentity, dataHandlerId, startOffset, length), listener);
        }
        catch (ExecutionException e) {
            // IOException and InvalidDataException from the loader are rethrown unwrapped, so
            // callers see the same exceptions as a direct read; anything else becomes a
            // RuntimeException, using the ExecutionException itself when it has no cause.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException)cause;
            if (cause instanceof InvalidDataException) throw (InvalidDataException)cause;
            if (cause == null) cause = e;
            throw new RuntimeException("unhandled exception", cause);
        }
    }

    public void invalidate(File indexFile) {
    }

    /**
     * Cache key carrying the file, band, handler id and byte region that the loader reads.
     */
    private class Key {
        private final File indexFile;
        private final BandIdentity<N, B> bandIdentity;
        private final int dataHandlerId;
        private final int startOffset;
        private final int length;

        public Key(File indexFile, BandIdentity<N, B> bandIdentity, int dataHandlerId, int startOffset, int length) {
            if (indexFile == null) throw new IllegalArgumentException("indexFile is null");
            if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
            this.indexFile = indexFile;
            this.bandIdentity = bandIdentity;
            this.dataHandlerId = dataHandlerId;
            this.startOffset = startOffset;
            this.length = length;
        }

        public File getIndexFile() {
            return indexFile;
        }

        public BandIdentity<N, B> getBandIdentity() {
            return bandIdentity;
        }

        public int getDataHandlerId() {
            return dataHandlerId;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getLength() {
            return length;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BandUnitIndexCache.Key)) return false;
            BandUnitIndexCache<N, B, M>.Key k = (BandUnitIndexCache.Key) o;
            return indexFile.equals(k.indexFile) && bandIdentity.equals(k.bandIdentity);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so hashing stays consistent with
            // equality.
            return indexFile.hashCode() ^ bandIdentity.hashCode();
        }
    }
}
