/*
 * Publishes a site resolver built from user-defined entity properties and the interface info
 * cache, and closes that resolver when stopped.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.site.resolver.OptimizedSiteResolver;
import com.melritix.lanet.commons.core.site.resolver.UpdatingSiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public class SiteResolverActivator extends AutoBundleActivator {

    private UpdatingSiteResolver resolver;

    public SiteResolverActivator() {
        super(
                sids(
                        USER_DEFINED_ENTITY_PROPERTIES_SID,
                        INTERFACE_INFO_CACHE_SID
                ),
                sids(
                        SITE_RESOLVER_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        UserDefinedEntityProperties entityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);
        InterfaceInfoCache interfaceInfoCache = get(INTERFACE_INFO_CACHE_SID);
        // The lambda is the factory UpdatingSiteResolver is given for turning a sites value into
        // an OptimizedSiteResolver; it creates a new instance on each call.
        this.resolver = new UpdatingSiteResolver(entityProperties, interfaceInfoCache, sites -> new OptimizedSiteResolver(sites));
        register(this.resolver, SITE_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The resolver is closed before the field is cleared. If doStart never ran, resolver is
        // null and this line throws NullPointerException.
        this.resolver.close();
        this.resolver = null;
    }

}
