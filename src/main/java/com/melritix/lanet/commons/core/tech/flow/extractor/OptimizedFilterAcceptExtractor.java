/*
 * Optimized form of FilterAcceptExtractor: it extracts a value, then keeps it only when a
 * predicate over that value answers true. Serialization swaps in wrapInOriginalOptimizedClass and
 * re-optimizes on read.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedFilterAcceptExtractor<S, V>
        extends FilterAcceptExtractor<S, V> {
    public OptimizedFilterAcceptExtractor(PortableExtractor<S, V> extractor, PortableExtractor<? super V, Boolean> predicate) {
        super(extractor, predicate);
    }

    @Override
    public V extract(S source) {
        V value = extractor.extract(source);
        // The predicate is called even when value is null, so it must cope with null input.
        Boolean predicateResult = predicate.extract(value);
        // Only TRUE keeps the value; FALSE and a null answer both give null.
        return predicateResult != null && predicateResult ? value : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new FilterAcceptExtractor<>(extractor, predicate)
                .optimize();
    }
}
