/*
 * Registers a custom application resolver built on the custom applications manager.
 * AdaptiveCustomApplicationResolver::new is handed over as a factory, so the updating resolver
 * creates the adaptive resolvers itself. The resolver is closed and dropped on stop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.AdaptiveCustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.customapp.UpdatingCustomApplicationResolver;
import com.melritix.lanet.node.service.NodeServicesSids;

public class NodeCustomApplicationResolverActivator extends AutoBundleActivator {

    private UpdatingCustomApplicationResolver resolver;

    public NodeCustomApplicationResolverActivator() {
        super(sids(NodeServicesSids.CUSTOM_APPLICATION_MANAGER_SID),
              sids(NodeServicesSids.CUSTOM_APPLICATION_RESOLVER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final CustomApplicationsManager manager = get(NodeServicesSids.CUSTOM_APPLICATION_MANAGER_SID);

        // The constructor reference is a factory; UpdatingCustomApplicationResolver decides when
        // and how often it is called.
        resolver = new UpdatingCustomApplicationResolver(manager, AdaptiveCustomApplicationResolver::new);

        register(resolver, NodeServicesSids.CUSTOM_APPLICATION_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closed before the field is cleared; a repeated doStop would throw NullPointerException.
        resolver.close();
        resolver = null;
    }
}
