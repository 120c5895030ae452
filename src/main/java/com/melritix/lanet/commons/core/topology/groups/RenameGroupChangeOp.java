package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link GroupChangeOp} that represents a group being renamed.
 */
@Immutable
public class RenameGroupChangeOp extends GroupChangeOp {

    private final GroupIdentifier groupId;
    private final String oldName;
    private final String newName;

    /**
     * Constructor.
     *
     * @param groupId  The group Id to rename
     * @param oldName  The old name of the group
     * @param newName  The new name of the group
     */
    public RenameGroupChangeOp(GroupIdentifier groupId, String oldName, String newName) {
        super(GroupChangeOp.Type.RENAME);

        ValidationUtils.checkNull(groupId);
        // Both names go through checkEmptyString, while the id only goes through checkNull.
        // Nothing here rejects an oldName equal to newName.
        ValidationUtils.checkEmptyString(oldName);
        ValidationUtils.checkEmptyString(newName);

        this.groupId = groupId;
        this.oldName = oldName;
        this.newName = newName;
    }

    /**
     * @return The group Id to rename
     */
    public GroupIdentifier getGroupId() {
        return groupId;
    }

    /**
     *
     * @return The old name of the group to rename
     */
    public String getOldName() {
        return oldName;
    }

    /**
     *
     * @return The new name of the group to rename
     */
    public String getNewName() {
        return newName;
    }

    /**
     *
     * @return The hash code
     */
    @Override
    public int hashCode() {
        // Result is 2105341 + 4489·h(groupId) + 67·h(oldName) + h(newName), wrapping on int
        // overflow. Swapping the two names usually changes the hash.
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.groupId);
        hash = 67 * hash + Objects.hashCode(this.oldName);
        hash = 67 * hash + Objects.hashCode(this.newName);
        return hash;
    }

    /**
     *
     * @param obj The object to compare
     * @return true if the two objects are the same, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final RenameGroupChangeOp other = (RenameGroupChangeOp)obj;
        if (!Objects.equals(this.groupId, other.groupId)) {
            return false;
        }

        // Both names take part in equality, so two renames of the same group to the same new name
        // differ if their old names differ.
        if (!Objects.equals(this.oldName, other.oldName)) {
            return false;
        }

        if (!Objects.equals(this.newName, other.newName)) {
            return false;
        }

        return true;
    }

    /**
     *
     * @return The string representation of the object
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "[type=" + getType() +
                ", groupId=" + getGroupId() +
                ", oldName=" + getOldName() +
                ", newName=" + getNewName() +
                "]";
    }
}
