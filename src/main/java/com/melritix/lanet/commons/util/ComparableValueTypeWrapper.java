/*
 * Pairs a non-null value with a non-null comparator so values without a natural order can be
 * sorted through compareTo.
 */
package com.melritix.lanet.commons.util;

import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;

/**
 * Makes a value comparable by using the given comparator.
 */
public class ComparableValueTypeWrapper<T> implements Comparable<ComparableValueTypeWrapper<T>> {

    private final T value;
    private final Comparator<T> comparator;

    public ComparableValueTypeWrapper(final T value, final Comparator<T> comparator) {
        ValidationUtils.checkNull(value);
        ValidationUtils.checkNull(comparator);
        this.value = value;
        this.comparator = comparator;
    }

    public T getValue() {
        return value;
    }

    @Override
    public int compareTo(final ComparableValueTypeWrapper<T> o) {
        // Always uses this wrapper's comparator, never the argument's, so wrappers built with
        // different comparators can order inconsistently.
        return comparator.compare(value, o.getValue());
    }
}
