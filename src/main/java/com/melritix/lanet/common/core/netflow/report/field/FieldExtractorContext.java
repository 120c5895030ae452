package com.melritix.lanet.common.core.netflow.report.field;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds the cache itself, and this is instantiated independently of the backing extractors.
 * <p><strong>This class is not thread safe</strong>!</p>
 */
@NotThreadSafe
public class FieldExtractorContext {

    /**
     * Null until setCache is called, and it may be set back to null. There is no synchronization,
     * so a cache set on one thread may not be visible on another.
     */
    private com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache cache;

    /**
     * Changes the current {@link FieldExtractorCache cache}.
     * @param cache the new cache to be used for field extraction, may be null.
     */
    public void setCache(com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache cache) {
        this.cache = cache;
    }

    /**
     * Returns the current {@link FieldExtractorCache cache}.
     * @return the cache, may be null.
     */
    public com.melritix.lanet.common.core.netflow.report.field.FieldExtractorCache getCache() {
        return cache;
    }
}
