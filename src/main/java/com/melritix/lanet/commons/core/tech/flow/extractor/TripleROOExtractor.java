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
class TripleROOExtractor<S, V, W, X> extends PortableExtractor<S, ImmutableTriple<V, W, X>> {
    /**
     * Only the first value is required. The result is null when it is null; otherwise the second
     * and third elements may be null.
     */
    protected final PortableExtractor<S, V> extractor1;
    protected final PortableExtractor<S, W> extractor2;
    protected final PortableExtractor<S, X> extractor3;

    /**
     * TripleROOExtractor constructor that returns a Triple made of three values.
     *
     * @param extractor1 the extractor that will return the first value.
     * @param extractor2 the extractor that will return the second value.
     * @param extractor3 the extractor that will return the third value.
     */
    public TripleROOExtractor(PortableExtractor<S, V> extractor1,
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
            // Once value1 is non-null, extractor2 and extractor3 both always run, whatever each
            // returns.
            W value2 = extractor2.extract(source);
            X value3 = extractor3.extract(source);

            return new ImmutableTriple<>(value1, value2, value3);
        }

        // Reached only when value1 is null; extractor2 and extractor3 are then never called.
        return null;
    }

    @Override
    public PortableExtractor<S, ImmutableTriple<V, W, X>> optimize() {
        // The three suppliers are positional and must follow constructor order: children, declared
        // types, optimized children.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedTripleROOExtractor.class,
                () -> Arrays.asList(extractor1, extractor2, extractor3),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(extractor1.optimize(), extractor2.optimize(), extractor3.optimize()));
    }

    protected PortableExtractor<S, ImmutableTriple<V, W, X>> wrapInOriginalOptimizedClass() {
        return new OptimizedTripleROOExtractor<>(extractor1, extractor2, extractor3);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclasses; the final equals and hashCode keep the comparison
        // symmetric across them.
        if (!(o instanceof TripleROOExtractor)) return false;
        TripleROOExtractor<?, ?, ?, ?> trooe = (TripleROOExtractor<?, ?, ?, ?>) o;
        return Objects.equals(extractor1, trooe.extractor1)
                && Objects.equals(extractor2, trooe.extractor2)
                && Objects.equals(extractor3, trooe.extractor3);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1, extractor2, extractor3);
    }

    @Override
    public final String toString() {
        return "TripleROOExtractor[extractor1=" + extractor1
                + ",extractor2=" + extractor2
                + ",extractor3=" + extractor3 + ']';
    }
}
