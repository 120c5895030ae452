/*
 * Records the outcome of a request to collapse or expand groups: the requested collapse flag, the
 * mode it used and the groups it changed. The constructor indexes the changed groups by their own
 * id once, so callers can look groups up or check for any change without scanning the input
 * collection again.
 */
package com.melritix.lanet.client.core.topology.groups.controller.command.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SetGroupsCollapsedStateResult implements CommandResult {

    private final boolean collapse;
    private final GroupCollapseStateMode collapseStateMode;
    private final Map<GroupIdentifier, Group2> updatedGroupsMap;

    /**
     * Groups are keyed by getId() in the order the collection yields them; if two groups share an
     * id, the later one replaces the earlier value while the key keeps its first position. A null
     * or empty collection leaves the map empty.
     */
    public SetGroupsCollapsedStateResult(final boolean collapse, final GroupCollapseStateMode collapseStateMode, final Collection<Group2> updatedGroups) {
        ValidationUtils.checkNull(collapseStateMode);
        this.collapse = collapse;
        this.collapseStateMode = collapseStateMode;

        if ((updatedGroups != null) && !updatedGroups.isEmpty()) {
            final Map<GroupIdentifier, Group2> updatedGroupsMap = new LinkedHashMap<>(updatedGroups.size());

            for (final Group2 updatedGroup : updatedGroups) {
                GroupIdentifier groupId = updatedGroup.getId();
                updatedGroupsMap.put(groupId, updatedGroup);
            }

            this.updatedGroupsMap = Collections.unmodifiableMap(updatedGroupsMap);

        } else {
            this.updatedGroupsMap = Collections.EMPTY_MAP;
        }
    }

    public boolean isCollapse() {
        return collapse;
    }

    public GroupCollapseStateMode getCollapseStateMode() {
        return collapseStateMode;
    }

    /**
     * Returns false both when null and when an empty collection was passed to the constructor.
     */
    public boolean containsUpdatedGroups() {
        return !updatedGroupsMap.isEmpty();
    }

    public Map<GroupIdentifier, Group2> getUpdatedGroupsMap() {
        return updatedGroupsMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final SetGroupsCollapsedStateResult other = (SetGroupsCollapsedStateResult) obj;
        // Map equality ignores entry order, so two results listing the same groups in a different
        // order are equal; hashCode uses the same flag and map, so equal results hash alike.
        return this.isCollapse() == other.isCollapse()
                && this.getUpdatedGroupsMap().equals(other.getUpdatedGroupsMap());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.collapse ? 1 : 0);
        hash = 97 * hash + Objects.hashCode(this.updatedGroupsMap);
        return hash;
    }
}
