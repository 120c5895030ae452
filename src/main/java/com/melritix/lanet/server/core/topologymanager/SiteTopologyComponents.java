/*
 * Carries the entities and connections of a site topology as two lists, which are copied on
 * construction.
 */
package com.melritix.lanet.server.core.topologymanager;

import java.util.ArrayList;
import java.util.List;

public class SiteTopologyComponents {
    private List<TopologyEntityModel> entities = new ArrayList<>();
    private List<TopologyConnectionModel> connections;

    /**
     * Both lists are copied into new ArrayLists, so a null argument throws NullPointerException;
     * the setters store the given list without copying.
     */
    public SiteTopologyComponents(List<TopologyEntityModel> entities, List<TopologyConnectionModel> connections) {
        this.entities.addAll(entities);
        this.connections = new ArrayList<>();
        this.connections.addAll(connections);
    }

    public List<TopologyEntityModel> getEntities() {
        return entities;
    }

    public void setEntities(List<TopologyEntityModel> entities) {
        this.entities = entities;
    }

    public List<TopologyConnectionModel> getConnections() {
        return connections;
    }

    public void setConnections(List<TopologyConnectionModel> connections) {
        this.connections = connections;
    }
}
