/*
 * Final optimized form of ExtractOrNullExtractor, applying the stored function only to non-null
 * sources. Serialization rebuilds it through ExtractOrNullExtractor and optimize().
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.function.SerializableFunction;

import java.io.ObjectStreamException;

final class OptimizedExtractOrNullExtractor<S, V>
        extends ExtractOrNullExtractor<S, V> {
    public OptimizedExtractOrNullExtractor(SerializableFunction<S, V> function, Object proxyIdentity) {
        super(function, proxyIdentity);
    }

    @Override
    public V extract(S source) {
        // A null source returns null without calling the function, so the function never has to
        // handle null; a non-null source gets whatever the function returns, null included.
        return source != null ? function.apply(source) : null;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return this;
    }

    private Object writeReplace() throws ObjectStreamException {
        return wrapInOriginalOptimizedClass();
    }

    private Object readResolve() throws ObjectStreamException {
        return new ExtractOrNullExtractor<>(function, proxyIdentity)
                .optimize();
    }
}
