package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A named entry of the flex search taxonomy (a key, a site, a country, ...) with the object it
 * names. Its text form is the name; attributes sort by name, ignoring case.
 */
@Immutable
public final class FlexAttribute<T> implements Comparable<FlexAttribute<?>> {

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
    public int compareTo(FlexAttribute<?> o) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
        return result != 0 ? result : name.compareTo(o.name);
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
