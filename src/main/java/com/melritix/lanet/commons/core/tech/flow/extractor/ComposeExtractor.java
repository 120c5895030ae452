/*
 * Feeds the first extractor's result straight into the second extractor, without the null check
 * that AndThenExtractor makes. optimize() gives ExtractorClassUtils.getOptimizedCopy the
 * OptimizedComposeExtractor class, the two extractors, their parameter types and both extractors
 * after optimization. wrapInOriginalOptimizedClass wraps the extractors as they are. Equality and
 * hashing depend only on the pair.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class ComposeExtractor<S, S2, V> extends PortableExtractor<S, V> {

    protected final PortableExtractor<S, ? extends S2> extractor1;
    protected final PortableExtractor<S2, V> extractor2;

    public ComposeExtractor(PortableExtractor<S, ? extends S2> extractor1, PortableExtractor<S2, V> extractor2) {
        ValidationUtils.checkNull(extractor1);
        ValidationUtils.checkNull(extractor2);
        this.extractor1 = extractor1;
        this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
        // A null from extractor1 is passed on unchanged, so extractor2 must handle null input; for
        // example, extractor2.extract(null) decides the result when extractor1 finds nothing.
        return extractor2.extract(extractor1.extract(source));
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The last supplier optimizes both children, so nested compositions are optimized
        // recursively.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedComposeExtractor.class,
                () -> Arrays.asList(new PortableExtractor[]{extractor1, extractor2}),
                () -> Arrays.asList(new Class[]{PortableExtractor.class, PortableExtractor.class}),
                () -> Arrays.asList(new Object[]{extractor1.optimize(), extractor2.optimize()}));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedComposeExtractor<>(extractor1, extractor2);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComposeExtractor)) {
            return false;
        }
        ComposeExtractor<?, ?, ?> ce = (ComposeExtractor<?, ?, ?>) o;
        return Objects.equals(extractor1, ce.extractor1)
                && Objects.equals(extractor2, ce.extractor2);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
        return "ComposeExtractor[" +
                "extractor1=" + extractor1 + "," +
                "extractor2=" + extractor2 +
                "]";
    }

}
