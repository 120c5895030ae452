/*
 * Keeps an extracted value only when a predicate extractor accepts it. extract runs the wrapped
 * extractor on the source, passes the result to the predicate, and returns the value only on
 * Boolean.TRUE. optimize hands both children to ExtractorClassUtils.getOptimizedCopy. That builds
 * a per-key bytecode copy of OptimizedFilterAcceptExtractor with optimized children, or returns
 * this instance once the copy limit is reached.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class FilterAcceptExtractor<S, V> extends PortableExtractor<S, V> {

    protected final PortableExtractor<S, V> extractor;
    protected final PortableExtractor<? super V, Boolean> predicate;

    public FilterAcceptExtractor(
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
        // The predicate runs even when value is null. A null predicate result counts as not
        // accepted, so the value is dropped.
        final Boolean predicateResult = predicate.extract(value);
        return (predicateResult != null && predicateResult) ?
                value :
                null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The key list depends on the children's equals and hashCode, so equal filters map to the
        // same cached class copy while it stays loaded. The two PortableExtractor.class entries
        // must match a constructor of OptimizedFilterAcceptExtractor.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedFilterAcceptExtractor.class,
                () -> Arrays.asList(extractor, predicate),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(extractor.optimize(), predicate.optimize()));
    }

    /**
     * Builds the optimized class directly. This skips the class-copy cache and keeps the children
     * unoptimized.
     */
    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedFilterAcceptExtractor<>(extractor, predicate);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // instanceof also admits subclass instances, such as optimized copies, so only the two
        // children decide equality.
        if (!(o instanceof FilterAcceptExtractor)) {
            return false;
        }

        final FilterAcceptExtractor<?, ?> fae = (FilterAcceptExtractor<?, ?>) o;
        return Objects.equals(extractor, fae.extractor)
                && Objects.equals(predicate, fae.predicate);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
        return FilterAcceptExtractor.class.getSimpleName() + "["
                + "extractor=" + extractor
                + ",predicate=" + predicate
                + "]";
    }

}
