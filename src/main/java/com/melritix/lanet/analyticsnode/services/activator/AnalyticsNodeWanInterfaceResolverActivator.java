/*
 * Builds a WAN interface resolver from the user-defined entity properties and interface info cache
 * services and registers it as WAN_INTERFACE_RESOLVER_SID, the same pattern the site resolver
 * activator follows.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolverImpl;

import static com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids.*;

public class AnalyticsNodeWanInterfaceResolverActivator extends AutoBundleActivator {
    private WanInterfaceResolverImpl resolver;

    public AnalyticsNodeWanInterfaceResolverActivator() {
        // The first set names the services read with get in doStart; the second names the one
        // registered there.
        super(sids(USER_DEFINED_ENTITY_SID, INTERFACE_INFO_CACHE_SID), sids(WAN_INTERFACE_RESOLVER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_SID);
        InterfaceInfoCache interfaceInfoCache = get(INTERFACE_INFO_CACHE_SID);

        resolver = new WanInterfaceResolverImpl(userDefinedEntityProperties, interfaceInfoCache);

        register(resolver, WAN_INTERFACE_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closing the resolver and clearing the field lets a later doStart create a new one.
        resolver.close();
        resolver = null;
    }
}
