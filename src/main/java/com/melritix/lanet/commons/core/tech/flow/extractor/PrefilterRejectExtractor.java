package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Extractor that return a specific value only if a predicate evaluates to false, null otherwise.
 *
 * @param <S> Object type used as the base of the extraction.
 * @param <V> Type of the value extracted.
 */
class PrefilterRejectExtractor<S, V> extends PortableExtractor<S, V> {
    /**
     * Both children receive the same source; the extractor's result is returned unchanged when the
     * predicate returns false.
     */
    protected final PortableExtractor<? super S, ? extends V> extractor;
    protected final PortableExtractor<? super S, Boolean> predicate;

    /**
     * PrefilterRejectExtractor constructor that return a specific value only if a predicate evaluates to false, null otherwise.
     *
     * @param extractor the extractor that will return a value if the predicate is false.
     * @param predicate the predicate that will specify if the value is to be returned.
     */
    public PrefilterRejectExtractor(PortableExtractor<? super S, ? extends V> extractor,
                                    PortableExtractor<? super S, Boolean> predicate) {
        ValidationUtils.checkNull(extractor);
        ValidationUtils.checkNull(predicate);
        this.extractor = extractor;
        this.predicate = predicate;
    }

    @Override
    public V extract(S source) {
        // The predicate always runs first, and the extractor is called only when it returns
        // exactly false.
        Boolean predicateResult = predicate.extract(source);

        // Null is not false here: a null predicate result returns null without calling the
        // extractor. The null check must come before the negation, whose unboxing would throw
        // NullPointerException on null.
        if (predicateResult != null && !predicateResult) {
            return extractor.extract(source);
        }
        return null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The three suppliers are positional: the current children, their declared parameter
        // types, then their optimized forms, all in constructor order.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedPrefilterRejectExtractor.class,
                () -> Arrays.asList(extractor, predicate),
                () -> Arrays.asList(PortableExtractor.class, PortableExtractor.class),
                () -> Arrays.asList(extractor.optimize(), predicate.optimize()));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedPrefilterRejectExtractor<>(extractor, predicate);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses; equals and hashCode are final so a subclass cannot
        // make the comparison asymmetric.
        if (!(o instanceof PrefilterRejectExtractor)) return false;
        PrefilterRejectExtractor<?, ?> pre = (PrefilterRejectExtractor<?, ?>) o;
        return Objects.equals(extractor, pre.extractor)
                && Objects.equals(predicate, pre.predicate);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor, predicate);
    }

    @Override
    public final String toString() {
        return "PrefilterRejectExtractor[extractor=" + extractor + ",predicate=" + predicate + ']';
    }
}
