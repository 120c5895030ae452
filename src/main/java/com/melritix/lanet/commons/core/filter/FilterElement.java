/*
 * Immutable value for one filter clause, pairing a name and an operator with an immutable value
 * set. The constructor takes an ImmutableSet, so callers such as ComposedFilter freeze or convert
 * their values first, and getValues exposes that same set typed as a plain Set.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class FilterElement {
    private final String name;
    private final FilterOperator operator;
    private final ImmutableSet<String> values;

    public FilterElement(String name, FilterOperator operator, ImmutableSet<String> values) {
        ValidationUtils.checkAllNull(new Object[]{name, operator, values});
        this.name = name;
        this.operator = operator;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public Set<String> getValues() {
        return values;
    }
}
