/*
 * Lazily loads band unit indexes from regions of index files and keeps them in a weight-bounded
 * cache registered with an index cache group. The constructor builds two pieces. A load function
 * resolves the data handler by id and reads the byte region that a Key describes. A weigher
 * charges each entry its region length. get wraps its arguments in a Key, optionally reports
 * timing to a query tracer, and unwraps loader failures back into the checked exceptions the
 * loader throws.
 */
package com.melritix.epic.impl.v3;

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

  public BandUnitIndexCache(final IndexCacheGroup cacheGroup, final DataManager<N, B, ?, M> dataManager) {
    if (cacheGroup == null) {
      throw new IllegalArgumentException("cacheGroup is null");
    }

    if (dataManager == null) {
      throw new IllegalArgumentException("dataManager is null");
    }

    // Runs only on a cache miss; a handler id that the data manager cannot resolve fails the load
    // with InvalidDataException instead of producing a null entry.
    final XF<Key, BandUnitIndex<N, B, M>> lookupFunc = new XF<Key, BandUnitIndex<N, B, M>>() {
      @Override
      public BandUnitIndex<N, B, M> f(final Key key) throws IOException, InvalidDataException {
        final DataHandler<N, B, ?, M> dataHandler = dataManager.getDataHandler(key.getDataHandlerId());
        if (dataHandler == null) {
          throw new InvalidDataException("unknown data handler id: " + key.getDataHandlerId());
        }

        return EpicStoreFileOps.readBandUnitIndex(key.getIndexFile(), key.getBandIdentity(), dataHandler, key.getStartOffset(), key.getLength());
      }
    };

    final Weigher<Key, BandUnitIndex<N, B, M>> weigher = new Weigher<Key, BandUnitIndex<N, B, M>>() {
      @Override
      public int weigh(final Key key, final BandUnitIndex<N, B, M> unitIndex) {
        // The weight is the byte length of the index region, so entries are weighed by the bytes
        // read from the index file rather than by count.
        return key.getLength();
      }
    };

    cache = cacheGroup.addCache(lookupFunc, weigher);
  }

  public BandUnitIndex<N, B, M> get(final File indexFile, final BandIdentity<B> bandIdentity, final int dataHandlerId, final int startOffset, final int length, final EpicQueryTracer queryTracer) throws IOException, InvalidDataException {
    if (indexFile == null) {
      throw new IllegalArgumentException("indexFile is null");
    }

    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }

    try {
      // The listener is created before the lookup, so startNanos marks the start of the call and
      // the reported time covers either a cache hit or a full load on a miss; without a tracer no
      // listener is passed at all.
      final LookupCache.GetListener listener = (queryTracer == null ? null : new LookupCache.AbstractGetListener() {
        private final long startNanos = System.nanoTime();

        @Override
        public void getSucceeded(final int weight, final boolean cacheMiss) {
          final long elapsedNanos = System.nanoTime() - startNanos;
          queryTracer.bandUnitIndexLoaded(weight, cacheMiss, elapsedNanos);
        }
      });

      return cache.get(new Key(indexFile, bandIdentity, dataHandlerId, startOffset, length), listener);
    } catch (final ExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException)cause;
      }
      else if (cause instanceof InvalidDataException) {
        throw (InvalidDataException)cause;
      }
      else {
        throw new RuntimeException("unhandled exception", (cause == null ? e : cause));
      }
    }
  }

  public void invalidate(final File indexFile) {
    // do nothing
  }

  /**
   * Lookup key; the handler id, start offset and length travel with it so the load function knows
   * which region to read and how to decode it.
   */
  private class Key {
    private final File indexFile;
    private final BandIdentity<B> bandIdentity;
    private final int dataHandlerId;
    private final int startOffset;
    private final int length;

    public Key(final File indexFile, final BandIdentity<B> bandIdentity, final int dataHandlerId, final int startOffset, final int length) {
      if (indexFile == null) {
        throw new IllegalArgumentException("indexFile is null");
      }

      if (bandIdentity == null) {
        throw new IllegalArgumentException("bandIdentity is null");
      }

      this.indexFile = indexFile;
      this.bandIdentity = bandIdentity;
      this.dataHandlerId = dataHandlerId;
      this.startOffset = startOffset;
      this.length = length;
    }

    public File getIndexFile() {
      return indexFile;
    }

    public BandIdentity<B> getBandIdentity() {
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
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }

      if (!(o instanceof BandUnitIndexCache<?, ?, ?>.Key)) {
        return false;
      }

      @SuppressWarnings("unchecked")
      final BandUnitIndexCache<N, B, M>.Key k = (BandUnitIndexCache<N, B, M>.Key) o;
      // Equality and the hash use only the file and the band identity, so two keys that differ
      // only in handler id, offset or length find the same cached entry.
      return this.indexFile.equals(k.indexFile) && bandIdentity.equals(k.bandIdentity);
    }

    @Override
    public int hashCode() {
      return indexFile.hashCode() ^ bandIdentity.hashCode();
    }
  }
}
