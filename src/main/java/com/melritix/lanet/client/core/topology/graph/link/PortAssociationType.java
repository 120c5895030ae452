/*
 * Maps each kind of port association (tunnel, VLAN membership, aggregated port) to the link class
 * that shows it; all three classes extend AbstractIfToIfSingleLink.
 */
package com.melritix.lanet.client.core.topology.graph.link;

public enum PortAssociationType {

	TUNNEL(TunnelEdge.class), VLAN_MEMBER(VlanMemberEdge.class), AGGREGATED_PORT(AggregatePortMemberLink.class);

	private final Class<? extends AbstractIfToIfSingleLink> edgeClass;

	private PortAssociationType(Class<? extends AbstractIfToIfSingleLink> edgeClass) {
		this.edgeClass = edgeClass;
	}

	public Class<? extends AbstractIfToIfSingleLink> getEdgeClass() {
		return edgeClass;
	}

}
