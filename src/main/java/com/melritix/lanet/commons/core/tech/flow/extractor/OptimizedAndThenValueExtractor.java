/*
 * Optimized form of AndThenValueExtractor, which returns a fixed value whenever its inner
 * extractor finds anything, with the same serialization round trip as the other optimized classes.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedAndThenValueExtractor<S, S2, V>
        extends AndThenValueExtractor<S, S2, V> {
    public OptimizedAndThenValueExtractor(PortableExtractor<S, ?> extractor, V value) {
        super(extractor, value);
    }

    @Override
    public V extract(S source) {
        // The inner result only decides presence and is then discarded: any non-null result yields
        // value, and null yields null.
        return extractor.extract(source) != null ? value : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new AndThenValueExtractor<>(extractor, value)
                .optimize();
    }
}
