/*
 * Serializable holder for a map from node identifier to NodeConfig. It converts the caller's map
 * once through CollectionUtils.toImmutableMap at construction and returns that immutable map from
 * getConfigs.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

import java.io.Serializable;
import java.util.Map;

public class NodeConfigsMapWrapper implements Serializable {
    private final ImmutableMap<NodeId, NodeConfig> configs;

    public NodeConfigsMapWrapper(Map<NodeId, NodeConfig> configs) {
        this.configs = CollectionUtils.toImmutableMap(configs);
    }

    public Map<NodeId, NodeConfig> getConfigs() {
        return configs;
    }
}
