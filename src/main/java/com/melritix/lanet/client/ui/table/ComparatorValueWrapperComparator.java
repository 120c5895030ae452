/*
 * Orders table cell values that may arrive wrapped in ComparatorValueWrapper. It unwraps both
 * sides and delegates to compareTo, as long as each unwrapped value is an instance of the class
 * given at construction.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;

public class ComparatorValueWrapperComparator<T extends Comparable<T>> implements Comparator<Object> {
    private final Class<T> valueClass;

    public ComparatorValueWrapperComparator(final Class<T> valueClass) {
        ValidationUtils.checkNull(valueClass);
        this.valueClass = valueClass;  //NOPMD
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Nulls sort first, and identical references compare equal. These checks run before
        // unwrapping, so a wrapper holding null fails the type check below and throws.
        if (o1 != null && o2 == null) return 1;
        if (o1 == null && o2 != null) return -1;
        if (o1 == o2) return 0;

        if (o1 instanceof ComparatorValueWrapper) o1 = ((ComparatorValueWrapper) o1).getValue();
        if (o2 instanceof ComparatorValueWrapper) o2 = ((ComparatorValueWrapper) o2).getValue();

        if (valueClass.isInstance(o1) && valueClass.isInstance(o2)) {
            try {
                return ((Comparable<T>) o1).compareTo((T) o2);
            }
            catch (final Exception e) {
                throw new RuntimeException(e); // That should never happen, but if it does let's catch it for debugging
            }
        } else {
            throw new IllegalStateException("o1 and o2 are not of the same type");
        }
    }
}
