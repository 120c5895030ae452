/*
 * Keeps an extracted value only when a predicate extractor explicitly rejects it. extract runs the
 * wrapped extractor, then the predicate on its result, and returns the value only on
 * Boolean.FALSE. optimize asks ExtractorClassUtils.getOptimizedCopy for a per-key copy of
 * OptimizedFilterRejectExtractor built with optimized children, falling back to this instance when
 * the copy limit is hit.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class FilterRejectExtractor<S, V> extends PortableExtractor<S, V> {

    protected final PortableExtractor<S, V> extractor;
    protected final PortableExtractor<? super V, Boolean> predicate;

    public FilterRejectExtractor(
            final PortableExtractor<S, V> extractor,
            final PortableExtractor<? super V, Boolean> predicate
    ) {
        ValidationUtils.checkNull(extractor);
        ValidationUtils.checkNull(predicate);

        this.extractor = extractor;
        this.predicate = predicate;
    }

    @Override
    public V extract(final S source) {
        final V value = extractor.extract(source);
        final Boolean predicateResult = predicate.extract(value);
        // This is not the complement of the accept filter. When the predicate returns null, both
        // filters return null, so a value that neither accepts nor rejects is dropped by both.
        return (predicateResult != null && !predicateResult) ?
                value :
                null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The children list is the cache identity, so it depends on their equals and hashCode. The
        // constructor is found by two PortableExtractor parameters.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedFilterRejectExtractor.class,
                () -> Arrays.asList(extractor, predicate),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(extractor.optimize(), predicate.optimize()));
    }

    /**
     * Builds the optimized class directly, skipping the class-copy cache and keeping the children
     * unoptimized.
     */
    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedFilterRejectExtractor<>(extractor, predicate);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // instanceof admits subclass instances, such as optimized copies, so equality rests only
        // on the two children.
        if (!(o instanceof FilterRejectExtractor)) {
            return false;
        }

        final FilterRejectExtractor<?, ?> fre = (FilterRejectExtractor<?, ?>) o;
        return Objects.equals(extractor, fre.extractor)
                && Objects.equals(predicate, fre.predicate);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
        return FilterRejectExtractor.class.getSimpleName() + "["
                + "extractor=" + extractor
                + ",predicate=" + predicate
                + "]";
    }

}
