/*
 * Adapts a SerializableFunction into a PortableExtractor and carries a separate identity object
 * that stands for the extractor in equality, hashing and the text form. optimize() passes
 * ExtractorClassUtils.getOptimizedCopy the OptimizedExtractOrNullExtractor class and proxyIdentity
 * as the second argument in place of a list of fields. It also passes the constructor parameter
 * types and the function unchanged together with the identity. wrapInOriginalOptimizedClass wraps
 * the same function and identity.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * A {@code PortableExtractor<S,V>} that ignores {@code null} sources and otherwise applies its function.
 * Equality is based on the proxy identity only.
 */
class ExtractOrNullExtractor<S, V> extends PortableExtractor<S, V> {

    protected final SerializableFunction<S, V> function;
    /**
     * Not checked for null; two extractors with equal identities, null included, are equal even
     * when their functions differ.
     */
    protected final Object proxyIdentity;

    public ExtractOrNullExtractor(SerializableFunction<S, V> function, Object proxyIdentity) {
        ValidationUtils.checkNull(function);
        this.function = function;
        this.proxyIdentity = proxyIdentity;
    }

    @Override
    public V extract(S source) {
        // The function is never called with null, but it may still return null itself.
        return source != null ? function.apply(source) : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        // Unlike the sibling extractors, the function has no optimize step, so the optimized copy
        // receives it as it is.
        return ExtractorClassUtils.getOptimizedCopy(this,
                OptimizedExtractOrNullExtractor.class,
                () -> proxyIdentity,
                () -> Arrays.asList(new Class[]{SerializableFunction.class, Object.class}),
                () -> Arrays.asList(new Object[]{function, proxyIdentity}));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedExtractOrNullExtractor<>(function, proxyIdentity);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtractOrNullExtractor)) {
            return false;
        }
        ExtractOrNullExtractor<?, ?> eone = (ExtractOrNullExtractor<?, ?>) o;
        return Objects.equals(proxyIdentity, eone.proxyIdentity);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(proxyIdentity);
    }

    @Override
    public final String toString() {
        return "ExtractOrNullExtractor[" +
                proxyIdentity +
                "]";
    }

}
