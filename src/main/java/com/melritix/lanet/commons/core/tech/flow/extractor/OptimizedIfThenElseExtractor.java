/*
 * Optimized form of IfThenElseExtractor, picking one of two branch extractors for each source from
 * a Boolean predicate. On read, serialization re-optimizes a fresh IfThenElseExtractor, which
 * optimizes the branches again.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedIfThenElseExtractor<S, V>
        extends IfThenElseExtractor<S, V> {
    public OptimizedIfThenElseExtractor(PortableExtractor<? super S, Boolean> predicate, PortableExtractor<? super S, ? extends V> extractor1, PortableExtractor<? super S, ? extends V> extractor2) {
        super(predicate, extractor1, extractor2);
    }

    @Override
    public V extract(S source) {
        Boolean predicateResult = predicate.extract(source);
        // TRUE picks extractor1, while FALSE or null picks extractor2, so an undecided predicate
        // takes the else branch.
        PortableExtractor<? super S, ? extends V> extractor = predicateResult != null && predicateResult ?
                extractor1 : extractor2;

        return extractor.extract(source);
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new IfThenElseExtractor<>(predicate, extractor1, extractor2)
                .optimize();
    }
}
