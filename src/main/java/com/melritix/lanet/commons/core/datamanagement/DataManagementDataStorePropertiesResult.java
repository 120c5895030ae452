/*
 * Gathers data store properties keyed by node, filled one node at a time through
 * addNodeDataStoresProperties or all at once through the setter.
 */
package com.melritix.lanet.commons.core.datamanagement;

import com.melritix.lanet.commons.node.NodeId;

import java.util.HashMap;
import java.util.Map;

public class DataManagementDataStorePropertiesResult implements DataManagementResult {

    /**
     * The getter hands out this map itself, not a copy, so changes made through it show here.
     * After the setter replaces it, later adds go into the new map, which must therefore be
     * mutable.
     */
    private Map<NodeId, NodeDataStoresProperties> nodeDataStoresPropertiesMap = new HashMap<>();

    public void addNodeDataStoresProperties(NodeId nodeId, NodeDataStoresProperties properties) {
        // Adding the same node a second time replaces the earlier properties.
        nodeDataStoresPropertiesMap.put(nodeId, properties);
    }

    public NodeDataStoresProperties getNodeDataStoresProperties(NodeId nodeId) {
        // Returns null for a node that was never added.
        return nodeDataStoresPropertiesMap.get(nodeId);
    }

    public Map<NodeId, NodeDataStoresProperties> getNodeDataStoresPropertiesMap() {
        return nodeDataStoresPropertiesMap;
    }

    public void setNodeDataStoresPropertiesMap(Map<NodeId, NodeDataStoresProperties> nodeDataStoresPropertiesMap) {
        this.nodeDataStoresPropertiesMap = nodeDataStoresPropertiesMap;
    }
}
