package com.melritix.lanet.common.core.netflow.report.field;

import java.util.function.Supplier;

/**
 * Caches values for a collection of {@link com.melritix.lanet.commons.core.tech.flow.extractor.Extractor extractors}.
 */
public interface FieldExtractorCache {

    /**
     * Returns a value either from cache, or computed from the extractor.
     *
     * @param index    extractor index within the cached collection.
     * @param supplier callback that provides the non-cached value.
     * @param <V>      target type of the extractor.
     * @return the cached value, if any, or the provided value.
     */
    <V> V get(int index, Supplier<V> supplier);
}
