/*
 * Creates the analytics server connection properties manager from the app property store, starts
 * it and registers it. Stopping closes it and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManager;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AnalyticsServerConnectionPropertiesManagerActivator extends AutoBundleActivator {
    /**
     * Holds the started manager so doStop can close that same instance.
     */
    private AnalyticsServerConnectionPropertiesManager propertiesManager;

    public AnalyticsServerConnectionPropertiesManagerActivator() {
        super(
                sids(ServerServicesSids.APP_PROP_NODE_STORE_SID),
                sids(ServerServicesSids.ANALYTICS_SERVER_CONNECTION_PROPERTIES_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore configStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        propertiesManager = new AnalyticsServerConnectionPropertiesManagerImpl(configStore);
        // Start runs before registration, so any holder of this service id receives a manager that
        // has already started.
        propertiesManager.start();
        register(propertiesManager, ServerServicesSids.ANALYTICS_SERVER_CONNECTION_PROPERTIES_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // If close throws, the field keeps its old reference, since no finally wraps this.
        propertiesManager.close();
        propertiesManager = null;
    }
}
