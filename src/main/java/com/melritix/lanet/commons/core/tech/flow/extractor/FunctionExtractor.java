/*
 * Wraps a serializable function as an extractor, with a separate identity object that alone
 * decides equality, hashing and text. Its optimize() hands the function and identity to
 * ExtractorClassUtils with OptimizedFunctionExtractor as the target class.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class FunctionExtractor<S, V> extends PortableExtractor<S, V> {
    protected final SerializableFunction<S, V> function;
    /**
     * Both constructor arguments must be non-null, which ValidationUtils checks.
     */
    protected final Object proxyIdentity;

    public FunctionExtractor(SerializableFunction<S, V> function, Object proxyIdentity) {
        ValidationUtils.checkNull(function);
        ValidationUtils.checkNull(proxyIdentity);
        this.function = function;
        this.proxyIdentity = proxyIdentity;
    }

    @Override
    public V extract(S source) {
        // Passes the source straight to the function, null included.
        return function.apply(source);
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // The third lambda gives the identity alone, while the fifth gives the function and
        // identity as constructor arguments in the order of the fourth's types.
        return ExtractorClassUtils.getOptimizedCopy(
                this,
                OptimizedFunctionExtractor.class,
                () -> proxyIdentity,
                () -> Arrays.asList(SerializableFunction.class, Object.class),
                () -> Arrays.asList(function, proxyIdentity)
        );
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedFunctionExtractor<>(function, proxyIdentity);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FunctionExtractor)) return false;
        FunctionExtractor<?, ?> fe = (FunctionExtractor<?, ?>) o;
        return Objects.equals(proxyIdentity, fe.proxyIdentity);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(proxyIdentity);
    }

    @Override
    public final String toString() {
        return "FunctionExtractor[" +
                proxyIdentity +
                "]";
    }
}
