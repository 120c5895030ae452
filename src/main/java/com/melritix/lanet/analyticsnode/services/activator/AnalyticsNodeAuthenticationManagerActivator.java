/*
 * Builds an authentication manager over the property node store and registers it under
 * ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID; doStop only drops the activator's own reference.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.web.security.AuthenticationManagerImpl;

public class AnalyticsNodeAuthenticationManagerActivator extends AutoBundleActivator {
    /**
     * Held only between start and stop; nothing in this class calls it after registering it.
     */
    private AuthenticationManagerImpl analyticsNodeLoginManager;

    public AnalyticsNodeAuthenticationManagerActivator() {
        super(sids(
                        AnalyticsNodeServicesSids.PROP_NODE_STORE_SID
                ),
                sids(
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID
                ));
    }

    @Override
    public void doStart(BundleContext bundleContext) throws Exception {
        // The store is fetched from PROP_NODE_STORE_SID at start and passed straight to the
        // constructor, so the manager works on that one store instance.
        analyticsNodeLoginManager = new AuthenticationManagerImpl(get(AnalyticsNodeServicesSids.PROP_NODE_STORE_SID));

        register(analyticsNodeLoginManager, AnalyticsNodeServicesSids.ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext bundleContext) throws Exception {
        analyticsNodeLoginManager = null;
    }
}
