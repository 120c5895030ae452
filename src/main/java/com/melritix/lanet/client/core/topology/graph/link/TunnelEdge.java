package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.common.domain.device.InterfaceId;

/**
 * An edge between a tunnel interface and an interface related to it on the same device.
 * PortAssociationType.TUNNEL uses it.
 */
public class TunnelEdge extends AbstractIfToIfSingleLink {

	private TunnelEdge(InterfaceId tunnelInterface, InterfaceId relatedInterface) {
		super(tunnelInterface, relatedInterface);
	}

	public static TunnelEdge newInstance(InterfaceId tunnelInterface, InterfaceId relatedInterface) {
		return new TunnelEdge(tunnelInterface, relatedInterface);
	}

	@Override
	public String toString() {
		return "TunnelEdge[interface1=" + getInterface1() + ", interface2=" + getInterface2() + "]";
	}
}
