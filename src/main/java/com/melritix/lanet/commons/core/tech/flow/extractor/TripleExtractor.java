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
class TripleExtractor<S, V, W, X> extends PortableExtractor<S, ImmutableTriple<V, W, X>> {
    /**
     * All three values are required: the result is either null or a triple whose elements are all
     * non-null.
     */
    protected final PortableExtractor<S, V> extractor1;
    protected final PortableExtractor<S, W> extractor2;
    protected final PortableExtractor<S, X> extractor3;

    /**
     * TripleExtractor constructor that returns a Triple made of three values.
     *
     * @param extractor1 the extractor that will return the first value.
     * @param extractor2 the extractor that will return the second value.
     * @param extractor3 the extractor that will return the third value.
     */
    public TripleExtractor(PortableExtractor<S, V> extractor1,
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
        // Extractors run in order 1, 2, 3 and stop at the first null, so later extractors are not
        // called for that source.
        V value1 = extractor1.extract(source);

        if (value1 != null) {
            W value2 = extractor2.extract(source);

            if (value2 != null) {
                X value3 = extractor3.extract(source);

                if (value3 != null) {
                    return new ImmutableTriple<>(value1, value2, value3);
                }
            }
        }

        // Reached whenever any of the three values is null.
        return null;
    }

    @Override
    public PortableExtractor<S, ImmutableTriple<V, W, X>> optimize() {
        // The three suppliers are positional and must follow constructor order: children, declared
        // types, optimized children.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedTripleExtractor.class,
                () -> Arrays.asList(extractor1, extractor2, extractor3),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize()));
    }

    protected PortableExtractor<S, ImmutableTriple<V, W, X>> wrapInOriginalOptimizedClass() {
        return new OptimizedTripleExtractor<>(extractor1, extractor2, extractor3);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // The other triple classes do not extend this one, so they never compare equal to it even
        // with equal children.
        if (!(o instanceof TripleExtractor)) return false;
        TripleExtractor<?, ?, ?, ?> te = (TripleExtractor<?, ?, ?, ?>) o;
        return Objects.equals(extractor1, te.extractor1)
                && Objects.equals(extractor2, te.extractor2)
                && Objects.equals(extractor3, te.extractor3);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
        return "TripleExtractor[extractor1=" + extractor1
                + ",extractor2=" + extractor2
                + ",extractor3=" + extractor3 + ']';
    }
}
