/*
 * Tries a list of extractors in order on the same source and returns the first non-null value, so
 * later extractors run only when all earlier ones gave null. optimize keys the class copy on the
 * list itself and builds OptimizedFirstSuccessfulExtractor from a new ImmutableList of each
 * child's optimized form. equals and hashCode delegate to that list.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class FirstSuccessfulExtractor<S, V> extends PortableExtractor<S, V> {

    protected final ImmutableList<? extends PortableExtractor<? super S, ? extends V>> extractors;

    public FirstSuccessfulExtractor(
            final ImmutableList<? extends PortableExtractor<? super S, ? extends V>> extractors
    ) {
        ValidationUtils.checkNull(extractors);

        this.extractors = extractors;
    }

    @Override
    public V extract(final S source) {
        for (PortableExtractor<? super S, ? extends V> extractor : extractors) {
            final V value = extractor.extract(source);
            if (value != null) {
                return value;
            }
        }
        // An empty list, or one whose extractors all return null, gives null.
        return null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The constructor is looked up by ImmutableList.class, so the optimized children must be
        // collected into an ImmutableList. Arrays.asList wraps that list as a single argument: for
        // three children, the copy receives one list holding three optimized extractors.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedFirstSuccessfulExtractor.class,
                () -> Arrays.asList(extractors),
                () -> Arrays.asList(ImmutableList.class),
                () -> Arrays.asList(extractors.stream().map(e -> e.optimize()).collect(ImmutableCollectors.toImmutableList())));
    }

    /**
     * Builds the optimized class directly from the unoptimized list, skipping the class-copy
     * cache.
     */
    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedFirstSuccessfulExtractor<>(extractors);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FirstSuccessfulExtractor)) {
            return false;
        }

        final FirstSuccessfulExtractor<?, ?> fse = (FirstSuccessfulExtractor<?, ?>) o;
        return Objects.equals(extractors, fse.extractors);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractors);
    }

    @Override
    public final String toString() {
        return FirstSuccessfulExtractor.class.getSimpleName() + "["
                + ",extractors=" + extractors
                + "]";
    }

}
