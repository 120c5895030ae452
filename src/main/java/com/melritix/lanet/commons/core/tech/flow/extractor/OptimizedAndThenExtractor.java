/*
 * Optimized form of AndThenExtractor, which chains two extractors and stops at a null intermediate
 * value. Serialization swaps this object for the one built by wrapInOriginalOptimizedClass and, on
 * read, re-optimizes a fresh AndThenExtractor.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedAndThenExtractor<S, S2, V>
        extends AndThenExtractor<S, S2, V> {
    public OptimizedAndThenExtractor(PortableExtractor<S, ? extends S2> extractor1, PortableExtractor<S2, V> extractor2) {
        super(extractor1, extractor2);
    }

    @Override
    public V extract(S source) {
        S2 value = extractor1.extract(source);
        // A null from extractor1 ends the chain, so extractor2 never sees null; for example, a
        // missing field yields null without calling extractor2.
        return value != null ? extractor2.extract(value) : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new AndThenExtractor<>(extractor1, extractor2)
                .optimize();
    }
}
