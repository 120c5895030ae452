/*
 * Sorts table cell values by the text a ToStringParser gives them, ignoring case. A null value
 * sorts before any non-null one. ComparatorValueWrapper values are unwrapped first, and both
 * values must then be instances of valueClass, or an IllegalStateException is thrown. A parser
 * error is rethrown unchecked, so sorting stops rather than producing a partial order.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;

public class ToStringParserObjectComparator<T> implements Comparator<Object> {

    private final Class<T> valueClass;
    private final ToStringParser<T> parser;

    public ToStringParserObjectComparator(Class<T> valueClass,  ToStringParser<T> parser) {
        ValidationUtils.checkNull(valueClass);
        ValidationUtils.checkNull(parser);

        this.valueClass = valueClass;
        this.parser = parser;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 != null && o2 == null) {
            return 1;
        } else if (o1 == null && o2 != null) {
            return -1;
        } else if (o1 == o2) {
            return 0;
        }

        if (o1 instanceof ComparatorValueWrapper) {
            o1 = ((ComparatorValueWrapper) o1).getValue();
        }

        if (o2 instanceof ComparatorValueWrapper) {
            o2 = ((ComparatorValueWrapper) o2).getValue();
        }

        // Checked after unwrapping, so two wrappers holding values of different classes are
        // rejected here.
        if (!(valueClass.isInstance(o1) && valueClass.isInstance(o2))) {
            throw new IllegalStateException("o1 and o2 are not of the same type");
        }

        try {
            String string1 = parser.parse(valueClass.cast(o1));
            String string2 = parser.parse(valueClass.cast(o2));
            return string1.compareToIgnoreCase(string2);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
