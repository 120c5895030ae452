package com.melritix.lanet.node.configmanager;

import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

/**
 * Manages NodeConfig instances.
 */
public interface NodeConfigManager extends NodeSdfConfigManager, ConnectionSettingsManager, NodeConfigManagerSetters {

    /**
     * @return the {@link com.melritix.lanet.commons.node.configmanager.NodeConfig}
     * currently managed by this manager.
     */
    NodeConfig getState();
}
