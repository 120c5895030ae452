/*
 * Builds the analytics monitored application group manager on top of the app property store and
 * the application groups manager. It initializes the manager, then registers it. Stopping closes
 * it and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoredApplicationGroupManager;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AnalyticsApplicationGroupManagerActivator extends AutoBundleActivator {
    /**
     * Holds the instance created in doStart so doStop can close it; null outside a start/stop
     * cycle.
     */
    private AnalyticsMonitoredApplicationGroupManager analyticsAppGroupManager;

    public AnalyticsApplicationGroupManagerActivator() {
        super(
              sids(
                    ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID,
                    ServerServicesSids.APP_PROP_NODE_STORE_SID
              ),
              sids(ServerServicesSids.ANALYTICS_APP_GROUP_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The context is checked before any service is fetched or created.
        ValidationUtils.checkNull(context);
        PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        ApplicationGroupsManager nxAppGroupManager = get(ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID);
        analyticsAppGroupManager = new AnalyticsMonitoredApplicationGroupManager(propNodeStore, nxAppGroupManager);
        // Initialization runs before registration, so anyone getting the service by its id gets an
        // already initialized manager.
        analyticsAppGroupManager.initialize();
        register(analyticsAppGroupManager, ServerServicesSids.ANALYTICS_APP_GROUP_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // If close throws, the field is not cleared, because no finally is used here.
        analyticsAppGroupManager.close();
        analyticsAppGroupManager = null;
    }
}
