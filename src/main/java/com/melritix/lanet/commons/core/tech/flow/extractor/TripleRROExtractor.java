package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Extractor that returns a Triple made of three values.
 *
 * @param <S> Object type used as the base of the extraction.
 * @param <V> Type of the first value extracted.
 * @param <W> Type of the second value extracted.
 * @param <X> Type of the third value extracted.
 */
class TripleRROExtractor<S, V, W, X> extends PortableExtractor<S, ImmutableTriple<V, W, X>> {
    /**
     * The first two values are required and the third is optional. The result is null when value1
     * or value2 is null; otherwise the third element may be null.
     */
    protected final PortableExtractor<S, V> extractor1;
    protected final PortableExtractor<S, W> extractor2;
    protected final PortableExtractor<S, X> extractor3;

    /**
     * TripleRROExtractor constructor that returns a Triple made of three values.
     *
     * @param extractor1 the extractor that will return the first value.
     * @param extractor2 the extractor that will return the second value.
     * @param extractor3 the extractor that will return the third value.
     */
    public TripleRROExtractor(PortableExtractor<S, V> extractor1,
                             PortableExtractor<S, W> extractor2,
                             PortableExtractor<S, X> extractor3) {
        ValidationUtils.checkNull(extractor1);
        ValidationUtils.checkNull(extractor2);
        ValidationUtils.checkNull(extractor3);

        this.extractor1 = extractor1;
        this.extractor2 = extractor2;
        this.extractor3 = extractor3;
    }

    @Override
    public ImmutableTriple<V, W, X> extract(S source) {
        V value1 = extractor1.extract(source);

        if (value1 != null) {
            W value2 = extractor2.extract(source);

            if (value2 != null) {
                // value3 is not checked, so a null third value still yields a triple.
                X value3 = extractor3.extract(source);

                return new ImmutableTriple<>(value1, value2, value3);
            }
        }

        // Reached when value1 or value2 is null; later extractors are then not called.
        return null;
    }

    @Override
    public PortableExtractor<S, ImmutableTriple<V, W, X>> optimize() {
        // The three suppliers are positional and must follow constructor order: children, declared
        // types, optimized children.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedTripleRROExtractor.class,
                () -> Arrays.asList(extractor1, extractor2, extractor3),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize()));
    }

    protected PortableExtractor<S, ImmutableTriple<V, W, X>> wrapInOriginalOptimizedClass() {
        return new OptimizedTripleRROExtractor<>(extractor1, extractor2, extractor3);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses; the final equals and hashCode keep the comparison
        // symmetric across them.
        if (!(o instanceof TripleRROExtractor)) return false;
        TripleRROExtractor<?, ?, ?, ?> trroe = (TripleRROExtractor<?, ?, ?, ?>) o;
        return Objects.equals(extractor1, trroe.extractor1)
                && Objects.equals(extractor2, trroe.extractor2)
                && Objects.equals(extractor3, trroe.extractor3);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
        return "TripleRROExtractor[extractor1=" + extractor1
                + ",extractor2=" + extractor2
                + ",extractor3=" + extractor3 + ']';
    }
}
