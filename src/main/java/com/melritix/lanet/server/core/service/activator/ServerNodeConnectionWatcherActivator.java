/*
 * Wraps the node manager in a ServerNodeConnectionWatcherImpl and registers it under the
 * connection watcher id; stopping closes the watcher and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.ServerNodeConnectionWatcher;
import com.melritix.lanet.server.node.ServerNodeConnectionWatcherImpl;

public final class ServerNodeConnectionWatcherActivator extends AutoBundleActivator {

    private ServerNodeConnectionWatcher connectionWatcher;

    public ServerNodeConnectionWatcherActivator() {
        super(sids(ServerServicesSids.NODE_MANAGER_SID),
                sids(ServerServicesSids.SERVER_NODE_CONNECTION_WATCHER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
        // The watcher is built from the node manager only, and other activators get it through
        // SERVER_NODE_CONNECTION_WATCHER_SID.
        connectionWatcher = new ServerNodeConnectionWatcherImpl(nodeManager);
        register(connectionWatcher, ServerServicesSids.SERVER_NODE_CONNECTION_WATCHER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // close is called before the reference is dropped, so doStop requires a prior doStart.
        connectionWatcher.close();
        connectionWatcher = null;
    }
}
