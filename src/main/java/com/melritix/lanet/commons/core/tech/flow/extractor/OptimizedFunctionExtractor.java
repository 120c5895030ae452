/*
 * Final optimized form of FunctionExtractor that applies its function directly, with optimize()
 * returning itself. Serialization writes the instance from wrapInOriginalOptimizedClass, then on
 * read re-optimizes a new FunctionExtractor with the same function and identity.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.function.SerializableFunction;

import java.io.ObjectStreamException;

final class OptimizedFunctionExtractor<S, V>
        extends FunctionExtractor<S, V> {
    public OptimizedFunctionExtractor(SerializableFunction<S, V> function, Object proxyIdentity) {
        super(function, proxyIdentity);
    }

    @Override
    public V extract(S source) {
        // There is no null check: the function receives null sources, and any exception it throws
        // reaches the caller.
        return function.apply(source);
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new FunctionExtractor<>(function, proxyIdentity)
                .optimize();
    }
}
