/*
 * An immutable value that sets one group's QosNodeStatus; the constructor fixes the CHANGE_STATUS
 * type and checks both values before storing them. The group id and status together decide
 * equality and hashing, so one group with two different statuses gives two distinct operations.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Sets the status of one group; the type is always CHANGE_STATUS.
 */
@Immutable
public class StatusGroupChangeOp extends GroupChangeOp {
    private final GroupIdentifier groupId;
    private final QosNodeStatus status;

    public StatusGroupChangeOp(GroupIdentifier groupId, QosNodeStatus status) {
        super(GroupChangeOp.Type.CHANGE_STATUS);

        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(status);

        this.groupId = groupId;
        this.status = status;
    }

    public GroupIdentifier getGroupId() {
        return groupId;
    }

    public QosNodeStatus getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each field is folded in as 61 times the running hash plus its own hash, over the same
        // two fields that equals compares, so equal operations hash alike.
        hash = 61 * hash + Objects.hashCode(this.groupId);
        hash = 61 * hash + Objects.hashCode(this.status);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison keeps a removal and a status change of the same group unequal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StatusGroupChangeOp other = (StatusGroupChangeOp) obj;
        return Objects.equals(this.groupId, other.groupId) && this.status == other.status;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", groupId=" + getGroupId() + ", status=" + getStatus() + "]";
    }
}
