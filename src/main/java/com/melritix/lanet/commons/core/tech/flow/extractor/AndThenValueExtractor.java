/*
 * Turns an extractor into a presence test: it runs the wrapped extractor and returns one fixed
 * value when the result is non-null, and null otherwise. optimize() passes
 * ExtractorClassUtils.getOptimizedCopy the OptimizedAndThenValueExtractor class, the extractor and
 * the value, their parameter types, and the optimized extractor paired with the same value.
 * Equality and hashing depend on both the extractor and the value.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class AndThenValueExtractor<S, S2, V> extends PortableExtractor<S, V> {

    protected final PortableExtractor<S, ?> extractor;
    /**
     * The value is not checked in the constructor; if it is null, extract returns null for every
     * source.
     */
    protected final V value;

    public AndThenValueExtractor(PortableExtractor<S, ?> extractor, V value) {
        ValidationUtils.checkNull(extractor);
        this.extractor = extractor;
        this.value = value;
    }

    @Override
    public V extract(S source) {
        // The extracted result itself is discarded; for example, with value "yes", a result of 42
        // gives "yes" and a null result gives null.
        return extractor.extract(source) != null ? value : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedAndThenValueExtractor.class,
                () -> Arrays.asList(new Object[]{extractor, value}),
                () -> Arrays.asList(new Class[]{PortableExtractor.class, Object.class}),
                () -> Arrays.asList(new Object[]{extractor.optimize(), value}));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedAndThenValueExtractor<>(extractor, value);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AndThenValueExtractor)) {
            return false;
        }
        AndThenValueExtractor<?, ?, ?> atve = (AndThenValueExtractor<?, ?, ?>) o;
        return Objects.equals(extractor, atve.extractor)
                && Objects.equals(value, atve.value);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor, value);
    }

    @Override
    public final String toString() {
        return "AndThenValueExtractor[" +
                "extractor=" + extractor + "," +
                "value=" + value +
                "]";
    }

}
