/*
 * Builds the updating resolver on top of the dynamic custom application manager. The constructor
 * lists the manager's service id as its one dependency. doStart fetches that manager, wraps it in
 * a resolver and registers the resolver under its own id. doStop closes and releases the resolver.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;

public final class NodeDynamicCustomApplicationResolverActivator extends AutoBundleActivator {
    private NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver;

    public NodeDynamicCustomApplicationResolverActivator() {
        super(sids(NodeServicesSids.NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID),
                sids(NodeServicesSids.NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        DynamicCustomApplicationManager manager =
                get(NodeServicesSids.NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);

        dynamicCustomApplicationResolver = new NodeUpdatingDynamicCustomApplicationResolver(manager);
        register(dynamicCustomApplicationResolver, NodeServicesSids.NODE_DYNAMIC_CUSTOM_APPLICATION_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes only the resolver. The manager it wraps is closed separately, by
        // NodeDynamicCustomApplicationManagerActivator in its own doStop.
        dynamicCustomApplicationResolver.close();

        dynamicCustomApplicationResolver = null;
    }
}
