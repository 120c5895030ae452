/*
 * Holds one flow's identity (id, name and an optional group name) with a mutable status and
 * FlowData for a topology response. The identity is fixed at construction, while status and data
 * are filled in later through setters. Equality, hashing and toString all cover the three identity
 * fields plus status and data.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.util.Objects;

public class TopologyFlowAttribute {
    private final String id;
    private final String name;
    private final String groupName;
    private FlowStatus status;
    private FlowData data;

    /**
     * The two-argument form leaves groupName null.
     */
    public TopologyFlowAttribute(String name, String id) {
        this(name, id, null);
    }

    /**
     * name and id go through ValidationUtils.checkEmptyString before any field is set; groupName
     * is not checked and may be null.
     */
    public TopologyFlowAttribute(String name, String id, String groupName) {
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(id);

        this.name = name;
        this.id = id;
        this.groupName = groupName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FlowStatus getStatus() {
        return status;
    }

    public void setStatus(FlowStatus status) {
        this.status = status;
    }

    public FlowData getData() {
        return data;
    }

    public void setData(FlowData data) {
        this.data = data;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Status and data take part in equality, so two attributes with the same id compare unequal
     * once their status or data differ. The hash also changes after setStatus or setData, so an
     * instance must not be changed while it is held in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopologyFlowAttribute that = (TopologyFlowAttribute) o;
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(groupName, that.groupName)
                && status == that.status
                && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, groupName, status, data);
    }

    @Override
    public String toString() {
        return "TopologyFlowAttribute{"
                + "id='" + id + '\''
                + ", name='" + name + '\''
                + ", groupName='" + groupName + '\''
                + ", status=" + status
                + ", data=" + data
                + '}';
    }
}
