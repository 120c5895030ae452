/*
 * Optimized form of ComposeExtractor, feeding the first extractor's result straight into the
 * second. Serialization goes through wrapInOriginalOptimizedClass and a re-optimized
 * ComposeExtractor.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedComposeExtractor<S, S2, V>
        extends ComposeExtractor<S, S2, V> {
    public OptimizedComposeExtractor(PortableExtractor<S, ? extends S2> extractor1, PortableExtractor<S2, V> extractor2) {
        super(extractor1, extractor2);
    }

    @Override
    public V extract(S source) {
        // Unlike the and-then form, a null intermediate is passed on, so extractor2 is called even
        // with null input.
        return extractor2.extract(extractor1.extract(source));
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new ComposeExtractor<>(extractor1, extractor2)
                .optimize();
    }
}
