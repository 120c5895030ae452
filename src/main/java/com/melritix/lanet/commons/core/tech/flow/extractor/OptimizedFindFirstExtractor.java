/*
 * Optimized form of FindFirstExtractor, scanning a collection for the first element a predicate
 * accepts. Serialization rebuilds it through FindFirstExtractor and optimize().
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import java.io.ObjectStreamException;
import java.util.Collection;

class OptimizedFindFirstExtractor<C extends Collection<S>, S>
        extends FindFirstExtractor<C, S> {
    public OptimizedFindFirstExtractor(PortableExtractor<S, Boolean> predicate) {
        super(predicate);
    }

    @Override
    public S extract(C sources) {
        // Iterates in the collection's own order; a null collection throws from the loop, and an
        // empty one falls through to null.
        for (S source : sources) {
            Boolean match = predicate.extract(source);
            // A null predicate result counts as no match, and a matching null element also returns
            // null, the same as no match.
            if (match != null && match) {
                return source;
            }
        }

        return null;
    }

    @Override
    public PortableExtractor<C, S> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new FindFirstExtractor<>(predicate).optimize();
    }
}
