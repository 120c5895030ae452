/*
 * Value object describing a group's status: a status id, a group name, a FlowStatus and a
 * SankeySourceType. The constructor requires a non-null id and a non-empty name, and equals and
 * hashCode both use all four fields.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.util.Objects;

class GroupStatus {
    private final Integer statusId;
    private final SankeySourceType sourceType;
    private final String groupName;
    private final FlowStatus groupStatus;

    public GroupStatus(Integer statusId, String groupName, FlowStatus groupStatus, SankeySourceType sourceType) {
        ValidationUtils.checkNull(statusId);
        ValidationUtils.checkEmptyString(groupName);
        ValidationUtils.checkAllNull(groupStatus, sourceType);
        this.sourceType = sourceType;
        this.groupName = groupName;
        this.groupStatus = groupStatus;
        this.statusId = statusId;
    }

    public Integer getStatusId() {
        return statusId;
    }
    
    public SankeySourceType getSourceType() {
        return sourceType;
    }

    public String getGroupName() {
        return groupName;
    }

    public FlowStatus getGroupStatus() {
        return groupStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, an instance of a subclass never equals a
        // GroupStatus, even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        GroupStatus that = (GroupStatus) o;
        // groupStatus and sourceType are compared by reference with ==. Example: two instances
        // with statusId 3, name "core", and the same status and source type are equal and hash
        // alike, so they collapse to one entry in a HashSet.
        return Objects.equals(statusId, that.statusId) &&
                sourceType == that.sourceType &&
                Objects.equals(groupName, that.groupName) &&
                groupStatus == that.groupStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(statusId, sourceType, groupName, groupStatus);
    }
}
