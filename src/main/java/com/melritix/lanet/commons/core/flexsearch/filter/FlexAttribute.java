package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A named entry of the flex search taxonomy (a key, a site, a country, ...) with the object it
 * names. Its text form is the name.
 */
@Immutable
public final class FlexAttribute<T> {

    private final String name;
    private final T value;

    public FlexAttribute(String name, T value) {
        ValidationUtils.checkNull(name);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlexAttribute<?> that = (FlexAttribute<?>) o;
        return name.equals(that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
