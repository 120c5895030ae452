/*
 * Returns the first element of a collection that a predicate extractor accepts, scanning in the
 * collection's iteration order and stopping at the first match. optimize asks
 * ExtractorClassUtils.getOptimizedCopy for a per-predicate copy of OptimizedFindFirstExtractor
 * built with the optimized predicate, or returns this instance when the copy limit is reached.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

class FindFirstExtractor<C extends Collection<S>, S> extends PortableExtractor<C, S> {

    protected final PortableExtractor<S, Boolean> predicate;

    public FindFirstExtractor(
            final PortableExtractor<S, Boolean> predicate
    ) {
        ValidationUtils.checkNull(predicate);

        this.predicate = predicate;
    }

    @Override
    public S extract(final C sources) {
        // An empty collection gives null, as does no match. A matching null element also returns
        // null, so callers cannot tell those cases apart. A null collection throws
        // NullPointerException here.
        for (S source : sources) {
            final Boolean match = predicate.extract(source);
            // A null predicate result counts as no match, and the scan continues.
            if (match != null && match) {
                return source;
            }
        }
        return null;
    }

    @Override
    public PortableExtractor<C, S> optimize() {
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedFindFirstExtractor.class,
                () -> Arrays.asList(predicate),
                () -> Arrays.asList(PortableExtractor.class),
                () -> Arrays.asList(predicate.optimize()));
    }

    /**
     * Builds the optimized class directly with the unoptimized predicate, skipping the class-copy
     * cache.
     */
    protected PortableExtractor<C, S> wrapInOriginalOptimizedClass() {
        return new OptimizedFindFirstExtractor<>(predicate);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FindFirstExtractor)) {
            return false;
        }

        final FindFirstExtractor<?, ?> ffe = (FindFirstExtractor<?, ?>) o;
        return Objects.equals(predicate, ffe.predicate);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(predicate);
    }

    @Override
    public final String toString() {
        return FindFirstExtractor.class.getSimpleName() + "["
                + ",predicate=" + predicate
                + "]";
    }

}
