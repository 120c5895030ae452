/*
 * Topology controller for the QoS technology that plugs into the technology controller base but
 * contributes nothing of its own: every listener hook returns null, and both init and
 * technologySelected do nothing.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.lanet.client.ui.qos.system.QosSystemTopology;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

public class QosSystemTopologyController extends TechnologySystemTopologyController<QosSystemTopology> {

    public QosSystemTopologyController(QosSystemTopology topology) {
        super(topology, TechnologyType.QOS, null);
    }

    /**
     * Each of the four listener getters returns null, so this controller supplies no
     * monitor-model, config-cache, model-subscriber or group-change listener.
     */
    @Override
    DeferredInitializedEnhancedMonitorModelListener getMonitorModelListener() {
        return null;
    }

    @Override
    ConfigModelCacheListener getConfigModelCacheListener() {
        return null;
    }

    @Override
    ModelSubscriber getModelSubscriber() {
        return null;
    }

    @Override
    GroupServiceChangeListener getGroupServiceChangeListener() {
        return null;
    }

    @Override
    public void init() {
        // do nothing
    }

    @Override
    protected void technologySelected() {
        // do nothing
    }

}
