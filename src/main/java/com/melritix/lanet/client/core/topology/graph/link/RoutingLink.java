/*
 * Describes a routing link leaving one source interface. It is coloured by routing protocol, or as
 * a default route, and drawn wider as its entry count grows. The three static factories are the
 * only way to build one: a single route to a known subnet, a counted group of entries with no
 * subnet, or a default route with no protocol. Equality and hashing use every field, so links with
 * the same interface and protocol but different sizes are distinct.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.awt.Color;

public class RoutingLink extends AbstractTopologyLink {

	private final RoutingProtocol routingProtocol;
	private final boolean defaultRoute;
	/**
	 * The number of forwarding entries the link stands for. The subnet and default-route factories
	 * fix it at 1; the counted factory takes it unchecked.
	 */
	private final int size;
	/**
	 * Null unless the link was built by the factory that takes a subnet.
	 */
	private final Ipv4Subnet network;
	private final InterfaceId sourceInterfaceId;

	private RoutingLink(RoutingProtocol routingProtocol, boolean defaultRoute, final int size,
			InterfaceId sourceInterface, Ipv4Subnet network) {
		this.routingProtocol = routingProtocol;
		this.defaultRoute = defaultRoute;
		this.size = size;
		this.network = network;
		sourceInterfaceId = sourceInterface;
	}

	@Override
	public String toString() {
		return "";
	}

	public static RoutingLink newInstance(RoutingProtocol routingProtocol, InterfaceId sourceInterface,
			Ipv4Subnet network) {

		ValidationUtils.checkNull(routingProtocol, "routingProtocol is null");
		ValidationUtils.checkNull(sourceInterface, "sourceInterface is null");
		ValidationUtils.checkNull(network, "network is null");

		return new RoutingLink(routingProtocol, false, 1, sourceInterface, network);
	}

	public RoutingProtocol getRoutingProtocol() {
		return routingProtocol;
	}

	public Ipv4Subnet getNetwork() {
		return network;
	}

	public static RoutingLink newInstance(RoutingProtocol routingProtocol, final int size,
			InterfaceId sourceInterface) {

		ValidationUtils.checkNull(routingProtocol, "routingProtocol is null");
		ValidationUtils.checkNull(sourceInterface, "sourceInterface is null");

		// With no subnet given, one link stands for size entries together.
		return new RoutingLink(routingProtocol, false, size, sourceInterface, null);
	}

	public static RoutingLink newDefaultRoutingLinkInstance(InterfaceId sourceInterface) {

		ValidationUtils.checkNull(sourceInterface, "sourceInterface is null");
		// The protocol is left null here, which is why getLinkColor checks defaultRoute before the
		// protocol.
		return new RoutingLink(null, true, 1, sourceInterface, null);
	}

	public int getSize() {
		return size;
	}

	public float getLinkWidth() {
		return getForwardingEntryConnectorWidth(size);
	}

	/**
	 * Every factory sets either defaultRoute or a non-null protocol, so the exception is reached
	 * only if that pairing is broken.
	 */
	public Color getLinkColor() {
		if (defaultRoute) {
			return RoutingProtocol.getDefaultRouteColor();
		} else if (routingProtocol != null) {
			return RoutingProtocol.getColorForEnum(routingProtocol);
		}

		throw new IllegalArgumentException("color undefined for routing link");
	}

	public boolean isDefaultRoute() {
		return defaultRoute;
	}

	private float getForwardingEntryConnectorWidth(final int numberOfEntries) {
		// Width is the natural log of entries plus one, plus 2.5. Size 1 gives ln 2, about 0.69,
		// so 3.19; size 10 gives ln 11, about 2.40, so 4.90; size 0 gives exactly 2.5. Size -1
		// gives negative infinity, and any lower size gives NaN.
		final float factor = Double.valueOf(Math.log(numberOfEntries + 1)).floatValue();
		return factor + 2.5f;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (defaultRoute ? 1231 : 1237);
		result = prime * result + ((network == null) ? 0 : network.hashCode());
		result = prime * result + ((routingProtocol == null) ? 0 : routingProtocol.hashCode());
		result = prime * result + size;
		result = prime * result + ((sourceInterfaceId == null) ? 0 : sourceInterfaceId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final RoutingLink other = (RoutingLink) obj;
		if (defaultRoute != other.defaultRoute)
			return false;
		if (network == null) {
			if (other.network != null)
				return false;
		} else if (!network.equals(other.network))
			return false;
		if (routingProtocol == null) {
			if (other.routingProtocol != null)
				return false;
		} else if (!routingProtocol.equals(other.routingProtocol))
			return false;
		if (size != other.size)
			return false;
		if (sourceInterfaceId == null) {
			if (other.sourceInterfaceId != null)
				return false;
		} else if (!sourceInterfaceId.equals(other.sourceInterfaceId))
			return false;
		return true;
	}

}
