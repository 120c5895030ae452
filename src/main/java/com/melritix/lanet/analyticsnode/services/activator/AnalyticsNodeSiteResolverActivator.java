/*
 * Builds a site resolver from the user-defined entity properties and the interface info cache,
 * which the entity properties and status engine activators publish, and registers it under
 * SITE_RESOLVER_SID.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.site.resolver.OptimizedSiteResolver;
import com.melritix.lanet.commons.core.site.resolver.UpdatingSiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeSiteResolverActivator extends AutoBundleActivator {
    private UpdatingSiteResolver resolver;

    public AnalyticsNodeSiteResolverActivator() {
        super(sids(USER_DEFINED_ENTITY_SID, INTERFACE_INFO_CACHE_SID), sids(SITE_RESOLVER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_SID);
        InterfaceInfoCache interfaceInfoCache = get(INTERFACE_INFO_CACHE_SID);

        // The constructor reference lets UpdatingSiteResolver create OptimizedSiteResolver
        // instances itself, instead of being handed one prebuilt resolver.
        resolver = new UpdatingSiteResolver(userDefinedEntityProperties, interfaceInfoCache , OptimizedSiteResolver::new);

        register(resolver, SITE_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The resolver is closed and dropped, so a later doStart builds a fresh one.
        resolver.close();
        resolver = null;
    }
}
