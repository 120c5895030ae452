/*
 * Carries each group's status to the listeners that GroupServiceImpl.fireGroupStatusChangedEvent
 * notifies. The constructor copies the entries of the given map into a new immutable map, or uses
 * an empty map for null, so later changes to the caller's map do not reach the event. Equality and
 * the hash depend on that map alone.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.Map;
import java.util.Objects;

public class GroupStatusChangedEvent {

    private final ImmutableMap<GroupIdentifier, QosNodeStatus> groupStatusMap;

    public GroupStatusChangedEvent(Map<GroupIdentifier, QosNodeStatus> groupStatusMap) {
        // A null map gives an empty map rather than null, so callers of getGroupStatusMap need no
        // null check.
        if (groupStatusMap != null) {
            ImmutableMapBuilder<GroupIdentifier, QosNodeStatus> groupStatusMapBuilder
                    = new ImmutableMapBuilder<>(true);
            groupStatusMapBuilder.putAll(groupStatusMap);
            this.groupStatusMap = groupStatusMapBuilder.freeze();
        } else {
            this.groupStatusMap = CollectionUtils.emptyImmutableMap();
        }
    }

    public ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
        return groupStatusMap;
    }

    @Override
    public int hashCode() {
        // The hash is computed from the map alone, matching equals.
        int hash = 3;
        hash = 71 * hash + Objects.hashCode(this.groupStatusMap);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupStatusChangedEvent other = (GroupStatusChangedEvent) obj;
        if (!Objects.equals(this.groupStatusMap, other.groupStatusMap)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "[groupStatusMap=" + getGroupStatusMap() + "]";
    }
}
