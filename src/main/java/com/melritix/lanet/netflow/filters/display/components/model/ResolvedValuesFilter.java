package com.melritix.lanet.netflow.filters.display.components.model;

import java.util.List;

/**
 * Represents a filter component that can take multiple values.
 *
 * @param <V> the type of value that can be entered
 */
public interface ResolvedValuesFilter<V>
{
    /**
     * Gets the filter values, as a list.
     *
     * @return the filter values
     */
    List<V> getValuesList();

    /**
     * Gets the filter values, as a String.
     *
     * @return a String, or null or empty if there are no values
     */
    String getValuesString();

    /**
     * Redeclared so that value equality is part of this contract; Object's versions apply if an
     * implementer does not override them.
     */
    boolean equals(Object obj);
    int hashCode();
}
