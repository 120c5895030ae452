package com.melritix.lanet.common.core.netflow.report.field;

/**
 * Concurrency model for the cache collection.
 * <p>Each corresponds to a specialized type of thread safety.</p>
 */
public enum FieldExtractorCacheType {
    /**
     * The cache collection will not be thread safe. Optimum performance.
     */
    NON_THREAD_SAFE,
    /**
     * The cache collection relies on {@link java.util.concurrent.atomic.AtomicReferenceArray} for coherent accesses
     * across all fields, yet they are not coordinated across all concurrent threads that may use the same cache.
     */
    VOLATILE,
    /**
     * The cache collection is thread safe, coherent across all field, and coordinated across all concurrent threads that may use the same cache.
     */
    COORDINATED
}
