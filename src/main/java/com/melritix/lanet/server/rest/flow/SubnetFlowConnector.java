/*
 * Wraps an IPv4 subnet as a flow connector whose id is the subnet's formatted text.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

public class SubnetFlowConnector extends AbstractFlowConnector<Ipv4Subnet> {

    public SubnetFlowConnector(Ipv4Subnet connector) {
        super(connector);
    }

    @Override
    public String getId() {
        return getConnector().format();
    }
}
