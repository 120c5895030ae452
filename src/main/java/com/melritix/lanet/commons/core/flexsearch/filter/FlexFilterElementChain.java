/*
 * Immutable, serializable AND-group of filter predicates held as an immutable set, so equal
 * predicates appear only once. Equality and hash depend only on that set.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Filter elements that must all match (joined with AND). Chains of a filter entry are alternatives.
 */
@Immutable
public final class FlexFilterElementChain implements Serializable {

    private final ImmutableSet<FlexFilterElement<?>> flexFilterElements;

    public FlexFilterElementChain(Collection<? extends FlexFilterElement<?>> flexFilterElements) {
        ValidationUtils.checkNull(flexFilterElements);
        // A null collection is rejected before conversion; an empty collection gives a chain with
        // no predicates.
        this.flexFilterElements = CollectionUtils.toOrderedImmutableSet(flexFilterElements);
    }

    public ImmutableSet<FlexFilterElement<?>> getFlexFilterElements() {
        return flexFilterElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Chains are equal when their predicate sets are equal, which goes by FlexFilterElement
        // equality of element, operator and value.
        return flexFilterElements.equals(((FlexFilterElementChain) o).flexFilterElements);
    }

    @Override
    public int hashCode() {
        return Objects.hash(flexFilterElements);
    }

    @Override
    public String toString() {
        return "FlexFilterElementChain [flexFilterElements=" + flexFilterElements + "]";
    }
}
