/*
 * Creates the analytics data source manager from the app property store and registers it. Stopping
 * closes it.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AnalyticsDataSourceManagerActivator extends AutoBundleActivator {
    /**
     * Typed as the implementation class because doStop calls close on it.
     */
    private AnalyticsDataSourceManagerImpl analyticsDataSourceManager;

    public AnalyticsDataSourceManagerActivator() {
        super(
                sids(ServerServicesSids.APP_PROP_NODE_STORE_SID),
                sids(ServerServicesSids.ANALYTICS_DATA_SOURCE_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
        analyticsDataSourceManager = new AnalyticsDataSourceManagerImpl(propNodeStore);
        register(analyticsDataSourceManager, ServerServicesSids.ANALYTICS_DATA_SOURCE_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The finally clears the field even if close throws, so a later start always builds a new
        // instance.
        try {
            analyticsDataSourceManager.close();
        } finally {
            analyticsDataSourceManager = null;
        }
    }
}
