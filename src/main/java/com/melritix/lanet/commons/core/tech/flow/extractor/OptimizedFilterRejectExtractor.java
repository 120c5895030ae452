/*
 * Optimized form of FilterRejectExtractor: it extracts a value and drops it when a predicate over
 * that value answers true, with the same serialization round trip as the accept form.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedFilterRejectExtractor<S, V>
        extends FilterRejectExtractor<S, V> {
    public OptimizedFilterRejectExtractor(PortableExtractor<S, V> extractor, PortableExtractor<? super V, Boolean> predicate) {
        super(extractor, predicate);
    }

    @Override
    public V extract(S source) {
        V value = extractor.extract(source);
        // Runs on null values too; the predicate sees whatever the extractor produced.
        Boolean predicateResult = predicate.extract(value);
        // Only an explicit FALSE keeps the value; TRUE or a null predicate result gives null, so
        // an undecided predicate also rejects.
        return predicateResult != null && !predicateResult ? value : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new FilterRejectExtractor<>(extractor, predicate)
                .optimize();
    }
}
