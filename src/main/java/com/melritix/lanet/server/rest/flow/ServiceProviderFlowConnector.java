/*
 * Wraps a site topology service-provider model as a flow connector and uses the provider's name as
 * the connector id.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;

public class ServiceProviderFlowConnector extends AbstractFlowConnector<SiteTopologyServiceProviderModel> {

    public ServiceProviderFlowConnector(SiteTopologyServiceProviderModel serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public String getId() {
        // Two service providers with the same name give the same id.
        return getConnector().getName();
    }
}
