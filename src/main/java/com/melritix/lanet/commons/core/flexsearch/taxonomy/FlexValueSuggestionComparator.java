/*
 * Orders FlexAttribute values by name, putting any attribute whose name exactly equals the given
 * value string ahead of all others and sorting the rest case-insensitively. With a null value
 * string it falls back to the case-sensitive natural order of the names.
 */
package com.melritix.lanet.commons.core.flexsearch.taxonomy;

import com.melritix.lanet.commons.core.flexsearch.filter.FlexAttribute;

import java.util.Comparator;

public class FlexValueSuggestionComparator implements Comparator<FlexAttribute<?>> {

    private final String valueString;

    public FlexValueSuggestionComparator(String valueString) {
        this.valueString = valueString;
    }

    @Override
    public int compare(FlexAttribute<?> o1, FlexAttribute<?> o2) {
        // Example with value string "eth0": names "B", "eth0", "a" sort as "eth0", "a", "B"; with
        // a null value string they would sort as "B", "a", "eth0".
        if (valueString != null) {
            final Comparator<FlexAttribute> comparator =
                    Comparator.<FlexAttribute, String>comparing(FlexAttribute::getName, (a, b) -> {
                        if (valueString.equals(a)) {
                            return valueString.equals(b) ? 0 : -1;
                        }
                        if (valueString.equals(b)) {
                            return 1;
                        }
                        return 0;
                    }).thenComparing(FlexAttribute::getName, String.CASE_INSENSITIVE_ORDER);

            return comparator.compare(o1, o2);
        } else {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
