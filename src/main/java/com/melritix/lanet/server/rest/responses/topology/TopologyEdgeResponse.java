package com.melritix.lanet.server.rest.responses.topology;

/**
 * An edge of a web UI topology between two node ids, with its type and direction display names,
 * the ids of the group-by and color-by entries it belongs to (null when none), and its properties.
 */
public class TopologyEdgeResponse {

    private String id;
    private String nodeId1;
    private String nodeId2;
    private String type;
    private String direction;
    private String groupById;
    private String colorById;
    private TopologyEdgePropertiesResponse properties;

    public TopologyEdgeResponse() {
    }

    public TopologyEdgeResponse(String id, String nodeId1, String nodeId2, String type, String direction, String groupById, String colorById, TopologyEdgePropertiesResponse properties) {
        this.id = id;
        this.nodeId1 = nodeId1;
        this.nodeId2 = nodeId2;
        this.type = type;
        this.direction = direction;
        this.groupById = groupById;
        this.colorById = colorById;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNodeId1() {
        return nodeId1;
    }

    public void setNodeId1(String nodeId1) {
        this.nodeId1 = nodeId1;
    }

    public String getNodeId2() {
        return nodeId2;
    }

    public void setNodeId2(String nodeId2) {
        this.nodeId2 = nodeId2;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getGroupById() {
        return groupById;
    }

    public void setGroupById(String groupById) {
        this.groupById = groupById;
    }

    public String getColorById() {
        return colorById;
    }

    public void setColorById(String colorById) {
        this.colorById = colorById;
    }

    public TopologyEdgePropertiesResponse getProperties() {
        return properties;
    }

    public void setProperties(TopologyEdgePropertiesResponse properties) {
        this.properties = properties;
    }
}
