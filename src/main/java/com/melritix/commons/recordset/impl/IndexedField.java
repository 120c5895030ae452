/*
 * Describes one field of an index: the reader that pulls its value out of a record given as a
 * list, the comparator that orders those values, and whether ordering runs descending. Reader and
 * comparator are required, and all three are fixed at construction.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;

final class IndexedField {
    private final InternalFieldReader reader;
    private final Comparator<?> comparator;
    private final boolean descending;

    public IndexedField(final InternalFieldReader reader, final Comparator<?> comparator, final boolean descending) {
        ValidationUtils.checkNull(reader);
        ValidationUtils.checkNull(comparator);
        this.reader = reader;
        this.comparator = comparator;
        this.descending = descending;
    }

    public InternalFieldReader getFieldReader() {
        return reader;
    }

    public Comparator<?> getComparator() {
        return comparator;
    }

    public boolean isDescending() {
        return descending;
    }
}
