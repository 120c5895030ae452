/*
 * Chooses between two extractors for each source using a Boolean-valued predicate extractor, then
 * runs the chosen one on the same source. All three parts must be non-null. optimize() hands them
 * to ExtractorClassUtils with OptimizedIfThenElseExtractor as the target, and the constructor
 * arguments it supplies are the children's own optimized forms.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class IfThenElseExtractor<S, V> extends PortableExtractor<S, V> {
    protected final PortableExtractor<? super S, Boolean> predicate;
    protected final PortableExtractor<? super S, ? extends V> extractor1;
    protected final PortableExtractor<? super S, ? extends V> extractor2;

    public IfThenElseExtractor(
            PortableExtractor<? super S, Boolean> predicate,
            PortableExtractor<? super S, ? extends V> extractor1,
            PortableExtractor<? super S, ? extends V> extractor2
    ) {
        ValidationUtils.checkNull(predicate);
        ValidationUtils.checkNull(extractor1);
        ValidationUtils.checkNull(extractor2);

        this.predicate = predicate;
        this.extractor1 = extractor1;
        this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
        // The predicate runs first and once per call; only one branch runs after it.
        Boolean predicateResult = predicate.extract(source);
        // A null predicate result counts as false: TRUE selects extractor1, while FALSE or null
        // selects extractor2.
        PortableExtractor<? super S, ? extends V> extractor = predicateResult != null && predicateResult ?
                extractor1 : extractor2;

        return extractor.extract(source);
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The third lambda hands over the children as they are, while the fifth supplies their
        // optimized forms; the child optimize() calls run only when the helper invokes that
        // lambda.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedIfThenElseExtractor.class,
                () -> Arrays.asList(predicate, extractor1, extractor2),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(predicate.optimize(), extractor1.optimize(), extractor2.optimize())
        );
    }

    /**
     * Builds the optimized class directly from the unoptimized children held here.
     */
    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedIfThenElseExtractor<>(predicate, extractor1, extractor2);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IfThenElseExtractor)) return false;
        IfThenElseExtractor<?, ?> itee = (IfThenElseExtractor<?, ?>) o;
        return Objects.equals(predicate, itee.predicate) &&
                Objects.equals(extractor1, itee.extractor1) &&
                Objects.equals(extractor2, itee.extractor2);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(predicate, extractor1, extractor2);
    }

    @Override
    public final String toString() {
        return "IfThenElseExtractor[" +
                "predicate=" + predicate +
                ",extractor1=" + extractor1 +
                ",extractor2=" + extractor2 +
                "]";
    }
}
