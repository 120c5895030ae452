/*
 * Builds an UpdatingSiteResolver over the user-defined entity properties and the node interface
 * info cache, and registers it under NODE_SITE_RESOLVER_SID. The resolver is handed a function
 * that turns an applications value into a new OptimizedSiteResolver; when it calls that function
 * is decided inside UpdatingSiteResolver. doStop closes the resolver and clears the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.site.resolver.OptimizedSiteResolver;
import com.melritix.lanet.commons.core.site.resolver.UpdatingSiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.node.service.NodeServicesSids;

public class NodeSiteResolverActivator extends AutoBundleActivator {
    private UpdatingSiteResolver resolver;

    public NodeSiteResolverActivator() {
        // Both required ids are read in doStart, and the one provided id is the registration id.
        super(sids(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID, NodeServicesSids.NODE_INTERFACE_INFO_CACHE_SID),
                sids(NodeServicesSids.NODE_SITE_RESOLVER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        UserDefinedEntityProperties entityProperties = get(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        InterfaceInfoCache interfaceInfoCache = get(NodeServicesSids.NODE_INTERFACE_INFO_CACHE_SID);

        // site resolver
        resolver = new UpdatingSiteResolver(
                entityProperties,
                interfaceInfoCache,
                applications -> new OptimizedSiteResolver(applications));
        register(resolver, NodeServicesSids.NODE_SITE_RESOLVER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // close is called with no null check, so doStop depends on doStart having assigned the
        // resolver.
        resolver.close();
        resolver = null;
    }
}
