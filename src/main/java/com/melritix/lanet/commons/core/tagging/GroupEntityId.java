package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies a device group. The entity string is the group's id string, from which
 * {@code new GroupEntityId(new GroupIdentifier(entityString))} rebuilds an equal id.
 */
@Immutable
public final class GroupEntityId implements EntityId {

    private final GroupIdentifier groupId;

    public GroupEntityId(final GroupIdentifier groupId) {
        checkNull(groupId);
        this.groupId = groupId;
    }

    public GroupIdentifier getGroupId() {
        return groupId;
    }

    @Override
    public String getEntityString() {
        return groupId.getIdString();
    }

    @Override
    /*
     * A group is a root ID; its devices find it as their parent, not the other way round
     */
    public EntityId getParent() {
        return null;
    }

    @Override
    /*
     * Never inherit since this is a root ID
     */
    public boolean shouldInherit(final EntityTagType type) {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        return Objects.equals(groupId, ((GroupEntityId) o).groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    @Override
    public String toString() {
        return "GroupEntityId [groupId=" + groupId + "]";
    }
}
