/*
 * Records a change of collapsed state for a set of groups, with the target state and a mode
 * telling whether the change is automatic or persistent. The type is fixed to
 * CHANGE_COLLAPSED_STATE through the superclass. The given ids are converted by
 * CollectionUtils.toOrderedImmutableSet and kept as an ImmutableSet, and an empty id set is the
 * form this op uses for a change to all groups.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class CollapsedStateGroupChangeOp extends GroupChangeOp {
    private final ImmutableSet<GroupIdentifier> groupIds;
    private final boolean newIsCollapsed;
    private final GroupCollapseStateMode collapseStateMode;

    public CollapsedStateGroupChangeOp(Set<GroupIdentifier> groupIds, boolean newIsCollapsed, GroupCollapseStateMode collapseStateMode) {
        super(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE);

        ValidationUtils.checkNull(groupIds);
        ValidationUtils.checkNull(newIsCollapsed);
        ValidationUtils.checkNull(collapseStateMode);

        // getGroupIds hands out this same set object, and equals and hashCode depend on its own
        // equality and hashing.
        this.groupIds = CollectionUtils.toOrderedImmutableSet(groupIds);
        this.newIsCollapsed = newIsCollapsed;
        this.collapseStateMode = collapseStateMode;
    }

    public ImmutableSet<GroupIdentifier> getGroupIds() {
        return groupIds;
    }

    /**
     * Returns true exactly when no ids were given; a set holding even one id makes this false, so
     * such an op targets only the listed groups.
     */
    public boolean isAllGroupsChangeOp() {
        return groupIds.isEmpty();
    }

    public boolean getNewIsCollapsed() {
        return newIsCollapsed;
    }

    public GroupCollapseStateMode getCollapseStateMode() {
        return collapseStateMode;
    }

    /**
     * Both mode checks compare enum constants by reference, so at most one of them can be true for
     * a given op.
     */
    public boolean isAutoCollapseMode() {
        return collapseStateMode == GroupCollapseStateMode.AUTO;
    }

    public boolean isPersistentCollapsedState() {
        return collapseStateMode == GroupCollapseStateMode.PERSISTENT;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.groupIds);
        // The boolean contributes 1 or 0. For example, ids hashing to h, collapsed true and a mode
        // hashing to m give 97 * (97 * (97 * 7 + h) + 1) + m.
        hash = 97 * hash + (this.newIsCollapsed ? 1 : 0);
        hash = 97 * hash + Objects.hashCode(this.collapseStateMode);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CollapsedStateGroupChangeOp other = (CollapsedStateGroupChangeOp) obj;
        if (this.newIsCollapsed != other.newIsCollapsed) {
            return false;
        }
        if (!Objects.equals(this.groupIds, other.groupIds)) {
            return false;
        }
        // The mode is an enum, so comparing references gives the same result as equals.
        if (this.collapseStateMode != other.collapseStateMode) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", groupIds=" + getGroupIds() + ", newIsCollapsed=" + getNewIsCollapsed()
                + ", collapseStateMode=" + getCollapseStateMode() + "]";
    }
}
