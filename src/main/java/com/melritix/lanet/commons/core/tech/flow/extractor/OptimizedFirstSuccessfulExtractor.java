/*
 * Optimized form of FirstSuccessfulExtractor, trying an ordered ImmutableList of extractors until
 * one produces a value. Serialization rebuilds it through the base class and optimize().
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.ImmutableList;

import java.io.ObjectStreamException;

class OptimizedFirstSuccessfulExtractor<S, V>
        extends FirstSuccessfulExtractor<S, V> {
    public OptimizedFirstSuccessfulExtractor(ImmutableList<? extends PortableExtractor<? super S, ? extends V>> extractors) {
        super(extractors);
    }

    @Override
    public V extract(S source) {
        // Extractors run in list order and stop at the first non-null result, so later ones are
        // never called; for example, with results null, 5 and 7 the answer is 5 and the third
        // extractor does not run. An empty list gives null.
        for (PortableExtractor<? super S, ? extends V> extractor : extractors) {
            V value = extractor.extract(source);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new FirstSuccessfulExtractor<>(extractors)
                .optimize();
    }
}
