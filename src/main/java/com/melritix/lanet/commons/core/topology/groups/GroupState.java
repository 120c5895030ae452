package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The full set of groups at one moment; the state that group services set, return and replicate.
 * {@link GroupStateUpdate} carries the changes between two states.
 */
@Immutable
public class GroupState implements Serializable {

    private final ImmutableList<Group2> groups;

    /**
     * Keeps an immutable copy, in the order given, so later changes to the caller's collection do
     * not reach this state.
     */
    public GroupState(Collection<Group2> groups) {
        ValidationUtils.checkNull(groups);
        this.groups = CollectionUtils.toImmutableList(groups);
    }

    public ImmutableList<Group2> getGroups() {
        return groups;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groups);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.groups, ((GroupState) obj).groups);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[groups=" + groups + "]";
    }
}
