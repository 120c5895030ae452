/*
 * Creates a NodeMongoManager with no dependencies, registers it under NODE_MONGO_MANAGER_SID, and
 * closes it on stop.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_MONGO_MANAGER_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.database.NodeMongoManager;

/**
 * Opens the node's MongoDB connection (database "livenx-node"), which holds the node's alerts.
 */
public final class NodeMongoManagerActivator extends AutoBundleActivator {

    private NodeMongoManager mongoManager;

    public NodeMongoManagerActivator() {
        // It requires no other service and provides only NODE_MONGO_MANAGER_SID.
        super(sids(), sids(NODE_MONGO_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        mongoManager = new NodeMongoManager();
        register(mongoManager, NODE_MONGO_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close runs before the reference is cleared, so the connection is released while the
        // manager is still reachable.
        mongoManager.close();
        mongoManager = null;
    }
}
