package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * One member of a {@link Group}: its identifier and its position within the group.
 */
@ThreadSafe
public class GroupMember implements Serializable {

    private final GroupMemberIdentifier id;
    private final GroupMemberPosition position;

    public GroupMember(GroupMemberIdentifier id) {
        ValidationUtils.checkNull(id);
        this.id = id;
        this.position = new GroupMemberPosition();
    }

    /**
     * Copy constructor; the position is copied too, so the two members do not share it.
     */
    public GroupMember(GroupMember member) {
        ValidationUtils.checkNull(member);
        this.id = member.id;
        this.position = new GroupMemberPosition(member.position);
    }

    public GroupMemberIdentifier getId() {
        return id;
    }

    public GroupMemberPosition getPosition() {
        return position;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * Members are equal when their identifiers are; the position does not take part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.id, ((GroupMember) obj).id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", position=" + position + "]";
    }
}
