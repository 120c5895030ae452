/*
 * Builds a custom application resolver on top of the registered custom applications manager and
 * publishes it as a service. The manager is the instance registered under the manager SID, which
 * the manager activator supplies as the unmodifiable wrapper. It is passed to
 * UpdatingCustomApplicationResolver along with a factory for AdaptiveCustomApplicationResolver.
 * Stop closes the resolver.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.AdaptiveCustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.UpdatingCustomApplicationResolver;

public class AnalyticsNodeCustomApplicationResolverActivator extends AutoBundleActivator {

    private UpdatingCustomApplicationResolver resolver;

    public AnalyticsNodeCustomApplicationResolverActivator() {
        super(sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_SID}),
                sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_RESOLVER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        CustomApplicationsManager customApplicationsManager = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_SID);
        // The lambda is a factory: given an apps argument it returns a new
        // AdaptiveCustomApplicationResolver, and UpdatingCustomApplicationResolver decides when to
        // call it.
        this.resolver = new UpdatingCustomApplicationResolver(customApplicationsManager,
                apps -> new AdaptiveCustomApplicationResolver(apps));
        register(this.resolver, AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes the instance that was registered, then drops the reference.
        this.resolver.close();
        this.resolver = null;
    }
}
