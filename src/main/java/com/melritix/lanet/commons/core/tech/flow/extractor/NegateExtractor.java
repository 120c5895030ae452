/*
 * Inverts a Boolean extractor's result and keeps null as null. Its optimize() passes the optimized
 * inner extractor to ExtractorClassUtils with OptimizedNegateExtractor as the target; equality and
 * hashing follow the inner extractor alone.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class NegateExtractor<S> extends PortableExtractor<S, Boolean> {
    protected final PortableExtractor<S, Boolean> extractor;

    public NegateExtractor(PortableExtractor<S, Boolean> extractor) {
        ValidationUtils.checkNull(extractor);
        this.extractor = extractor;
    }

    @Override
    public Boolean extract(S source) {
        Boolean value = extractor.extract(source);
        // TRUE gives FALSE, FALSE gives TRUE, and null stays null, so an unknown answer does not
        // become true; without the check, unboxing null would throw.
        return value != null ? !value : null;
    }

    @Override
    public PortableExtractor<S, Boolean> optimize() {
        // The lambdas delay the inner optimize() call until the helper asks for the constructor
        // arguments.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedNegateExtractor.class,
                () -> Arrays.asList(extractor),
                () -> Arrays.asList(PortableExtractor.class),
                () -> Arrays.asList(extractor.optimize())
        );
    }

    protected PortableExtractor<S, Boolean> wrapInOriginalOptimizedClass() {
        return new OptimizedNegateExtractor<>(extractor);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NegateExtractor)) return false;
        NegateExtractor<?> ne = (NegateExtractor<?>) o;
        return Objects.equals(extractor, ne.extractor);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor);
    }

    @Override
    public final String toString() {
        return "NegateExtractor[" +
                "extractor=" + extractor +
                "]";
    }
}
