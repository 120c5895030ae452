/*
 * An immutable value that removes one group, named by its GroupIdentifier; the constructor fixes
 * the REMOVE_GROUP type on the GroupChangeOp base and stores the id after checking it. Equality
 * and hashing use only groupId, so two removals of the same group are equal and collapse to one
 * entry in a set.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Removes one group; the type is always REMOVE_GROUP.
 */
@Immutable
public class RemoveGroupChangeOp extends GroupChangeOp {
    private final GroupIdentifier groupId;

    public RemoveGroupChangeOp(GroupIdentifier groupId) {
        super(GroupChangeOp.Type.REMOVE_GROUP);

        ValidationUtils.checkNull(groupId);

        this.groupId = groupId;
    }

    public GroupIdentifier getGroupId() {
        return groupId;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.groupId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison instead of instanceof means an operation of another subtype with
        // the same groupId never counts as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RemoveGroupChangeOp other = (RemoveGroupChangeOp) obj;
        return Objects.equals(this.groupId, other.groupId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", groupId=" + getGroupId() + "]";
    }
}
