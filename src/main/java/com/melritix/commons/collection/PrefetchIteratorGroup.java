package com.melritix.commons.collection;

import com.melritix.commons.concurrent.ThreadManagement;

import java.util.concurrent.ExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * Manages a group of iterators that supports pre-fetching of elements according to shared parameters.
 */

@ThreadSafe
public final class PrefetchIteratorGroup {

  /**
   * Null when the thread count is 0; prefetch then returns iterators unwrapped.
   */
  private final ExecutorService prefetchExecutor;
  private final int prefetchBatchSize;
  private final int prefetchBatchCount;

  /**
   * Constructs a {@link PrefetchIteratorGroup} with the specified pre-fetch parameters.
   * <p/>
   * If {@code threadCount} is 0, then the resulting {@link PrefetchIteratorGroup} will have its {@link #prefetch(ResourceIterator)} method be a no-op.
   * 
   * @param threadCount
   *          pre-fetch thread count
   * @param prefetchBatchSize
   *          prefetch batch size
   * @param prefetchBatchCount
   *          prefetch batch count
   * @see PrefetchResourceIterator
   * @throws IllegalArgumentException
   *           if {@code threadCount}, {@code prefetchBatchSize} or {@code prefetchBatchCount} is negative
   */
  public PrefetchIteratorGroup (int threadCount, int prefetchBatchSize, int prefetchBatchCount) {
    // Zero is accepted for all three parameters; only negative values are rejected.
    if (threadCount < 0)
      throw new IllegalArgumentException ("threadCount is negative: " + threadCount);
    if (prefetchBatchSize < 0)
      throw new IllegalArgumentException ("prefetchBatchSize is negative: " + prefetchBatchSize);
    if (prefetchBatchCount < 0)
      throw new IllegalArgumentException ("prefetchBatchCount is negative: " + prefetchBatchCount);
    // One executor is shared by every iterator this group wraps, so threadCount bounds prefetching
    // across the whole group.
    this.prefetchExecutor =
        (threadCount > 0 ? ThreadManagement.createFixedExecutorService (threadCount,"PrefetchExecutor") : null);
    this.prefetchBatchSize = prefetchBatchSize;
    this.prefetchBatchCount = prefetchBatchCount;
  }

  /**
   * Wraps the passed iterator with prefetch support.
   */
  public <T> ResourceIterator<T> prefetch (ResourceIterator<T> iterator) {
    if (iterator == null) throw new IllegalArgumentException ("iterator is null");
    // Without an executor, or with a zero batch size or count, the passed iterator itself is returned, not a wrapper.
    return (prefetchExecutor != null && prefetchBatchSize > 0 && prefetchBatchCount > 0
        ? new PrefetchResourceIterator<T> (iterator, prefetchExecutor,
        prefetchBatchSize, prefetchBatchCount) : iterator);
  }
}
