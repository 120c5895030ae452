/*
 * Describes an endpoint entity in a site topology, tagged with the type "endpoint", together with
 * the kind and value it is grouped by.
 */
package com.melritix.lanet.server.core.topologymanager;

public class SiteTopologyEndpointModel extends TopologyEntityModel {
    private GroupByType groupByType;
    private String groupByValue;

    /**
     * ENDPOINT is the only grouping kind declared, so groupByType holds either it or null.
     */
    public enum GroupByType {
        ENDPOINT
    }

    public SiteTopologyEndpointModel(String id, GroupByType groupByType, String groupByValue) {
        super(id, "endpoint");
        this.groupByType = groupByType;
        this.groupByValue = groupByValue;
    }

    public GroupByType getGroupByType() {
        return groupByType;
    }

    public void setGroupByType(GroupByType groupByType) {
        this.groupByType = groupByType;
    }

    public String getGroupByValue() {
        return groupByValue;
    }

    public void setGroupByValue(String groupByValue) {
        this.groupByValue = groupByValue;
    }
}
