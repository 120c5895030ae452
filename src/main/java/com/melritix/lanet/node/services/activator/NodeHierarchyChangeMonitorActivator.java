/*
 * Constructs the monitor from the config manager and the hierarchy cache read from the registry,
 * and registers it under HIERARCHY_CHANGE_MONITOR_SID. On stop it closes the monitor before
 * dropping the reference.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.HIERARCHY_CACHE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.HIERARCHY_CHANGE_MONITOR_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeMonitorImpl;

/**
 * Registers the monitor that turns configuration and hierarchy cache changes into hierarchy change
 * events for the status engine and the poller.
 */
public final class NodeHierarchyChangeMonitorActivator extends AutoBundleActivator {

    private HierarchyChangeMonitorImpl hierarchyChangeMonitor;

    public NodeHierarchyChangeMonitorActivator() {
        // Both ids listed first are the two constructor inputs read with get in doStart.
        super(sids(CONFIG_MANAGER_SID, HIERARCHY_CACHE_SID), sids(HIERARCHY_CHANGE_MONITOR_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        hierarchyChangeMonitor = new HierarchyChangeMonitorImpl(get(CONFIG_MANAGER_SID), get(HIERARCHY_CACHE_SID));
        register(hierarchyChangeMonitor, HIERARCHY_CHANGE_MONITOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // close comes before nulling so the monitor is shut down while it is still referenced. A
        // doStop without a prior doStart would throw here, since the field would still be null.
        hierarchyChangeMonitor.close();
        hierarchyChangeMonitor = null;
    }
}
