/*
 * Combines four extractors over the same source into one that yields an ImmutableTuple4 of their
 * results, or null as soon as any of them yields null. extract calls the four in order on the same
 * source. optimize and wrapInOriginalOptimizedClass both produce an OptimizedTuple4Extractor over
 * the four children: the first goes through ExtractorClassUtils with optimized children, and the
 * second uses the children as they are. equals, hashCode and toString all work from the four child
 * extractors.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutableTuple4;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class Tuple4Extractor<S, V, W, X, Y> extends PortableExtractor<S, ImmutableTuple4<V, W, X, Y>> {

    protected final PortableExtractor<S, V> extractor1;
    protected final PortableExtractor<S, W> extractor2;
    protected final PortableExtractor<S, X> extractor3;
    protected final PortableExtractor<S, Y> extractor4;

    public Tuple4Extractor(PortableExtractor<S, V> extractor1, PortableExtractor<S, W> extractor2,
            PortableExtractor<S, X> extractor3, PortableExtractor<S, Y> extractor4) {
        ValidationUtils.checkNull(extractor1);
        ValidationUtils.checkNull(extractor2);
        ValidationUtils.checkNull(extractor3);
        ValidationUtils.checkNull(extractor4);
        this.extractor1 = extractor1;
        this.extractor2 = extractor2;
        this.extractor3 = extractor3;
        this.extractor4 = extractor4;
    }

    @Override
    public ImmutableTuple4<V, W, X, Y> extract(S source) {
        // The checks are nested so that each extractor runs only after the previous one returned
        // non-null. For example, if extractor2 yields null, extractor3 and extractor4 are never
        // called and the result is null.
        V value1 = extractor1.extract(source);
        if (value1 != null) {
            W value2 = extractor2.extract(source);
            if (value2 != null) {
                X value3 = extractor3.extract(source);
                if (value3 != null) {
                    Y value4 = extractor4.extract(source);
                    if (value4 != null) {
                        return new ImmutableTuple4<>(value1, value2, value3, value4);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public PortableExtractor<S, ImmutableTuple4<V, W, X, Y>> optimize() {
        // The three suppliers give the current children, the constructor parameter types (four
        // PortableExtractor) and the optimized children. These lists, and the recursive optimize
        // calls, are built only if the helper invokes the suppliers.
        return ExtractorClassUtils.getOptimizedCopy(this, OptimizedTuple4Extractor.class,
                () -> Arrays.asList(new PortableExtractor[]{extractor1, extractor2, extractor3, extractor4}),
                () -> Arrays.asList(new Class[]{PortableExtractor.class, PortableExtractor.class, PortableExtractor.class, PortableExtractor.class}),
                () -> Arrays.asList(new Object[]{extractor1.optimize(), extractor2.optimize(), extractor3.optimize(), extractor4.optimize()}));
    }

    protected PortableExtractor<S, ImmutableTuple4<V, W, X, Y>> wrapInOriginalOptimizedClass() {
        return new OptimizedTuple4Extractor<>(extractor1, extractor2, extractor3, extractor4);
    }

    /**
     * Any Tuple4Extractor instance, subclasses included, equals this one when its four children
     * are pairwise equal. Making the method final keeps subclasses from breaking that symmetry.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Tuple4Extractor)) {
            return false;
        }
        Tuple4Extractor<?, ?, ?, ?, ?> t4e = (Tuple4Extractor<?, ?, ?, ?, ?>) o;
        return Objects.equals(this.extractor1, t4e.extractor1) && Objects.equals(this.extractor2, t4e.extractor2)
                && Objects.equals(this.extractor3, t4e.extractor3) && Objects.equals(this.extractor4, t4e.extractor4);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1, extractor2, extractor3, extractor4);
    }

    @Override
    public final String toString() {
        return "Tuple4Extractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + ",extractor3=" + extractor3 + ",extractor4="
                + extractor4 + "]";
    }
}
