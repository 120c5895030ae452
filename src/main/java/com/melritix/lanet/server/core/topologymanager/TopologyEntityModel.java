package com.melritix.lanet.server.core.topologymanager;

import java.util.Objects;

/**
 * An element of a site topology sent to the web UI: its id (see TopologyManager.makeTopologyId) and
 * a type tag such as "device", "subnet" or "endpoint". Entities are collected in sets, where an id
 * and type stand for one element.
 */
public class TopologyEntityModel {
    private String id;
    private String type;

    public TopologyEntityModel(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyEntityModel that = (TopologyEntityModel) o;
        return Objects.equals(id, that.id) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }
}
