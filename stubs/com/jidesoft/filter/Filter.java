// Stand-in for JIDE's com.jidesoft.filter.Filter (commercial JIDE Grids, not served by Maven Central):
// decides whether a value is filtered out of a filterable model.
package com.jidesoft.filter;

public interface Filter<T> {

    /** True when the value must be hidden. */
    boolean isValueFiltered(T value);
}
