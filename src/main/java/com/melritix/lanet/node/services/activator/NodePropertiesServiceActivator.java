/*
 * Creates a SystemPropertiesService over the file locations service and registers it as the node
 * properties service. The instance is kept in a field, but doStop releases nothing.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.services.SystemPropertiesService;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodePropertiesServiceActivator extends AutoBundleActivator
{
    private SystemPropertiesService nodePropertiesService;

    public NodePropertiesServiceActivator()
    {
        super(sids(FILE_LOCATIONS_SID),sids(NODE_PROPERTIES_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {
        // The true flag is passed through unchanged; its meaning lies in SystemPropertiesService.
        nodePropertiesService = new SystemPropertiesService(get(FILE_LOCATIONS_SID), true);

        register(nodePropertiesService, NODE_PROPERTIES_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // No stop
    }
}
