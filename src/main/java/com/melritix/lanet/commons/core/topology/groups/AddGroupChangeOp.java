/*
 * Describes the addition of one group as an immutable change op, with the type fixed to ADD_GROUP
 * and equality and hash resting only on the group.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Adds one group, with its members; the type is always ADD_GROUP.
 */
@Immutable
public class AddGroupChangeOp extends GroupChangeOp {
    private final Group2 group;

    public AddGroupChangeOp(Group2 group) {
        super(GroupChangeOp.Type.ADD_GROUP);

        ValidationUtils.checkNull(group);

        this.group = group;
    }

    public Group2 getGroup() {
        return group;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Seed 3 times 71 gives 213 plus the group's hash, e.g. 213 when the group hashes to 0.
        hash = 71 * hash + Objects.hashCode(this.group);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison keeps subclass instances unequal even with the same group.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AddGroupChangeOp other = (AddGroupChangeOp) obj;
        return Objects.equals(this.group, other.group);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", group=" + getGroup() + "]";
    }
}
