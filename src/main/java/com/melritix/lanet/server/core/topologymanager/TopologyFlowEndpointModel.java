/*
 * A mutable id and name pair for a flow endpoint. Equality and hash use both fields and require
 * the exact same class, so a subclass instance never equals a plain endpoint.
 */
package com.melritix.lanet.server.core.topologymanager;

import java.util.Objects;

/**
 * A flow endpoint shown in a topology flow view: its id (prefixed "EP") and name.
 */
public class TopologyFlowEndpointModel {
    private String id;
    private String name;

    public TopologyFlowEndpointModel(String id, String name) {
        this.id = id;
        this.name = name;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof keeps equals symmetric with the subclass, which
        // adds siteId to the comparison.
        if (o == null || getClass() != o.getClass()) return false;
        TopologyFlowEndpointModel that = (TopologyFlowEndpointModel) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
