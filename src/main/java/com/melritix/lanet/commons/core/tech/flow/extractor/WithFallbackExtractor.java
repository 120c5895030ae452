/*
 * Wraps a primary extractor and a fallback so that the fallback's value is used only when the
 * primary yields null. extract drives the two in that order. optimize builds an
 * OptimizedWithFallbackExtractor from optimized children, while equals, hashCode and toString work
 * from the pair.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Objects;

class WithFallbackExtractor<S, V> extends PortableExtractor<S, V> {

    protected final PortableExtractor<S, V> extractor1;
    /**
     * The wider bounds let the fallback accept any supertype of the source and return any subtype
     * of the value, so a more general extractor can serve as the fallback.
     */
    protected final PortableExtractor<? super S, ? extends V> extractor2;

    public WithFallbackExtractor(PortableExtractor<S, V> extractor1, PortableExtractor<? super S, ? extends V> extractor2) {
        ValidationUtils.checkNull(extractor1);
        ValidationUtils.checkNull(extractor2);
        this.extractor1 = extractor1;
        this.extractor2 = extractor2;
    }

    @Override
    public V extract(S source) {
        V value = extractor1.extract(source);
        // A non-null primary result is returned without calling the fallback; when both yield
        // null, the method returns null.
        if (value == null) {
            value = extractor2.extract(source);
        }
        return value;
    }

    @Override
    public PortableExtractor<S, V> optimize() {
        return ExtractorClassUtils.getOptimizedCopy(this, OptimizedWithFallbackExtractor.class,
                () -> Arrays.asList(new PortableExtractor[]{extractor1, extractor2}),
                () -> Arrays.asList(new Class[]{PortableExtractor.class, PortableExtractor.class}),
                () -> Arrays.asList(new Object[]{extractor1.optimize(), extractor2.optimize()}));
    }

    protected PortableExtractor<S, V> wrapInOriginalOptimizedClass() {
        return new OptimizedWithFallbackExtractor<>(extractor1, extractor2);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof WithFallbackExtractor)) {
            return false;
        }
        WithFallbackExtractor<?, ?> wfe = (WithFallbackExtractor<?, ?>) o;
        return Objects.equals(this.extractor1, wfe.extractor1) && Objects.equals(this.extractor2, wfe.extractor2);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(extractor1, extractor2);
    }

    @Override
    public final String toString() {
        return "WithFallbackExtractor[extractor1=" + extractor1 + ",extractor2=" + extractor2 + "]";
    }
}
