/*
 * Builds the routing manager from three server services and publishes it under
 * ROUTING_MANAGER_SID. The constructor gives the base class two id lists: the services that
 * doStart reads with get, and the one it registers. doStart fetches the hierarchy model, the
 * forwarding table manager and the config manager, then constructs RoutingManagerImpl and
 * registers it. doStop releases nothing.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.tech.routing.nexthop.RoutingManagerImpl;

/**
 * Creates the RoutingManager from the ForwardingTableManager, the HierarchyMonitorModel and the ReplicateSdfConfigManager,
 * and registers it as a service.
 */
public final class RoutingManagerActivator extends AutoBundleActivator {
    /**
     * Set in doStart and never cleared, since doStop does nothing.
     */
    private RoutingManager routingManager;

    public RoutingManagerActivator() {
        super(
            sids(
                ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.FORWARDING_TABLE_MANAGER_SID
            ),
            sids(
                ServerServicesSids.ROUTING_MANAGER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        HierarchyMonitorModel hierarchyModel = (HierarchyMonitorModel) get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        ForwardingTableManager forwardingTableManager = get(ServerServicesSids.FORWARDING_TABLE_MANAGER_SID);
        // The config service is cast to ReplicateSdfConfigManager, so an object of another type
        // under CONFIG_MANAGER_SID fails here with ClassCastException.
        ReplicateSdfConfigManager replicateSdfConfigManager = (ReplicateSdfConfigManager) get(ServerServicesSids.CONFIG_MANAGER_SID);

        // All three dependencies are read before construction, and registration follows
        // construction, so the registered object is never partly built.
        routingManager = new RoutingManagerImpl(forwardingTableManager, hierarchyModel, replicateSdfConfigManager);

        register(routingManager, ServerServicesSids.ROUTING_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // no resources to release
    }
}
