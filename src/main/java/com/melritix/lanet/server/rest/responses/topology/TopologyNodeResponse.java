package com.melritix.lanet.server.rest.responses.topology;

/**
 * A node of a web UI topology: id, name, node type display name, and its properties.
 */
public class TopologyNodeResponse {

    private String id;
    private String name;
    private String type;
    private TopologyNodePropertiesResponse properties;

    public TopologyNodeResponse() {
    }

    public TopologyNodeResponse(String id, String name, String type, TopologyNodePropertiesResponse properties) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TopologyNodePropertiesResponse getProperties() {
        return properties;
    }

    public void setProperties(TopologyNodePropertiesResponse properties) {
        this.properties = properties;
    }
}
