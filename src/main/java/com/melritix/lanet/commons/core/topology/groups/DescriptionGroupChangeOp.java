/*
 * Records a change to one group's description, keeping both the old and the new text. The type is
 * fixed to CHANGE_DESCRIPTION through the superclass, and all three values pass a null check.
 * Equality and hashing cover the group id and both texts, so two ops on the same group that set
 * the same new text from different old texts are not equal.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class DescriptionGroupChangeOp extends GroupChangeOp {
    private final GroupIdentifier groupId;
    private final String oldDescription;
    private final String newDescription;

    public DescriptionGroupChangeOp(GroupIdentifier groupId, String oldDescription, String newDescription) {
        super(GroupChangeOp.Type.CHANGE_DESCRIPTION);

        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(oldDescription);
        ValidationUtils.checkNull(newDescription);

        this.groupId = groupId;
        this.oldDescription = oldDescription;
        this.newDescription = newDescription;
    }

    public GroupIdentifier getGroupId() {
        return groupId;
    }

    public String getOldDescription() {
        return oldDescription;
    }

    public String getNewDescription() {
        return newDescription;
    }

    @Override
    public int hashCode() {
        // Folds the three fields in order with multiplier 23 from seed 3; each field's position
        // weights it by a different power of 23, so swapping the old and new text generally
        // changes the hash.
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(this.groupId);
        hash = 23 * hash + Objects.hashCode(this.oldDescription);
        hash = 23 * hash + Objects.hashCode(this.newDescription);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Unlike CollapsedStateGroupChangeOp there is no same-reference shortcut; an op still
        // equals itself through the field comparisons.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DescriptionGroupChangeOp other = (DescriptionGroupChangeOp) obj;
        if (!Objects.equals(this.groupId, other.groupId)) {
            return false;
        }
        if (!Objects.equals(this.oldDescription, other.oldDescription)) {
            return false;
        }
        if (!Objects.equals(this.newDescription, other.newDescription)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", groupId=" + getGroupId() + ", oldDescription=" + getOldDescription()
                + ", newDescription=" + getNewDescription() + "]";
    }
}
