/*
 * Optimized form of NegateExtractor, flipping a Boolean result while leaving null as null. Its
 * optimize() returns itself, and serialization rebuilds it through NegateExtractor and optimize().
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;

class OptimizedNegateExtractor<S>
        extends NegateExtractor<S> {
    public OptimizedNegateExtractor(PortableExtractor<S, Boolean> extractor) {
        super(extractor);
    }

    @Override
    public Boolean extract(S source) {
        Boolean value = extractor.extract(source);
        // Null passes through, avoiding the unboxing error that negating it would raise.
        return value != null ? !value : null;
    }

    @Override
    public PortableExtractor<S, Boolean> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new NegateExtractor<>(extractor)
                .optimize();
    }
}
