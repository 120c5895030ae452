/*
 * Serializable cache key around one non-null enum constant, compared by constant identity and
 * hashed by the constant's name.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Cache key wrapping an enum value, hashed by the constant's name rather than by identity.
 *
 */
@Immutable
public class EnumCacheKey<T extends Enum<T>> implements Serializable {

    private final T enumValue;

    public EnumCacheKey(T enumValue) {
        ValidationUtils.checkNull(enumValue);
        this.enumValue = enumValue;
    }

    public T get() {
        return this.enumValue;
    }

    @Override
    public int hashCode() {
        // Enum's own hashCode is identity-based; the name's String hash is fixed, e.g. the same
        // value for a constant named DAY in every process.
        return enumValue.name().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return
            obj == this
            ||
            (
                obj instanceof EnumCacheKey
                && ((EnumCacheKey<?>) obj).enumValue == enumValue
            );
    }

}
