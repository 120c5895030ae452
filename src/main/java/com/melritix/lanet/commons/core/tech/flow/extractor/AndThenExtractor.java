/*
 * Chains two extractors so that the second runs on the first one's result, and returns null as
 * soon as that result is null. optimize() passes ExtractorClassUtils.getOptimizedCopy the
 * OptimizedAndThenExtractor class, a supplier of the two current extractors, their parameter types
 * and a supplier of both extractors after optimization. wrapInOriginalOptimizedClass builds the
 * optimized form from the two extractors as they are. Equality, hashing and the text form depend
 * only on the two extractors.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class AndThenExtractor<S, S2, V> extends PortableExtractor<S, V> {

    protected final PortableExtractor<S, ? extends S2> extractor1;
    protected final PortableExtractor<S2, V> extractor2;

    public AndThenExtractor(PortableExtractor<S, ? extends S2> extractor1, PortableExtractor<S2, V> extractor2) {
        ValidationUtils.checkNull(extractor1);
        ValidationUtils.checkNull(extractor2);
        this.extractor1 = extractor1;
        this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
        S2 value = extractor1.extract(source);
        // A null intermediate value skips extractor2 entirely, so extractor2 never receives null;
        // for example, if extractor1 finds nothing for a source, the result is null.
        return value != null ? extractor2.extract(value) : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The last supplier calls optimize() on both children, so the optimized copy is assembled
        // from optimized parts all the way down a chain.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedAndThenExtractor.class,
                () -> Arrays.asList(new PortableExtractor[]{extractor1, extractor2}),
                () -> Arrays.asList(new Class[]{PortableExtractor.class, PortableExtractor.class}),
                () -> Arrays.asList(new Object[]{extractor1.optimize(), extractor2.optimize()}));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedAndThenExtractor<>(extractor1, extractor2);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AndThenExtractor)) {
            return false;
        }
        AndThenExtractor<?, ?, ?> ate = (AndThenExtractor<?, ?, ?>) o;
        return Objects.equals(extractor1, ate.extractor1)
                && Objects.equals(extractor2, ate.extractor2);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1,extractor2);
    }

    @Override
    public final String toString() {
        return "AndThenExtractor[" +
                "extractor1=" + extractor1 + "," +
                "extractor2=" + extractor2 +
                "]";
    }

}
