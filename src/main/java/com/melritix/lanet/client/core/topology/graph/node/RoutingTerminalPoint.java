/*
 * Describes where a routing link ends when no subnet on the topology is there: an interface, a
 * display name, and either a routing protocol or the default-route flag. Both public constructors
 * go through the private one, which requires the interface and the name. Color, equality and
 * hashing all follow from these four fields.
 */
package com.melritix.lanet.client.core.topology.graph.node;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.awt.Color;
import java.util.Objects;

/**
 * The far end of a routing link that leads to no subnet on the topology: either the routes of one
 * protocol or the default route, leaving an interface.
 */
public class RoutingTerminalPoint {

	private final InterfaceId interfaceId;
	private final String name;
	private final RoutingProtocol routingProtocol;
	private final boolean defaultRoute;

	public RoutingTerminalPoint(InterfaceId interfaceId, String name, RoutingProtocol routingProtocol) {
		this(interfaceId, name, routingProtocol, false);
		// The check comes after this(...) because Java requires the delegating call to be first;
		// the fields are already set by then.
		ValidationUtils.checkNull(routingProtocol, "routingProtocol is null");
	}

	public RoutingTerminalPoint(InterfaceId interfaceId, String name, boolean defaultRoute) {
		// With defaultRoute false this leaves neither a protocol nor the flag, and getNodeColor
		// then throws.
		this(interfaceId, name, null, defaultRoute);
	}

	private RoutingTerminalPoint(InterfaceId interfaceId, String name, RoutingProtocol routingProtocol, boolean defaultRoute) {
		ValidationUtils.checkNull(interfaceId, "interfaceId is null");
		ValidationUtils.checkNull(name, "name is null");
		this.interfaceId = interfaceId;
		this.name = name;
		this.routingProtocol = routingProtocol;
		this.defaultRoute = defaultRoute;
	}

	public String getName() {
		return name;
	}

	/**
	 * The same color as the routing link that ends here.
	 */
	public Color getNodeColor() {
		// The default-route flag is tested first, so it decides the color ahead of any protocol.
		if (defaultRoute) {
			return RoutingProtocol.getDefaultRouteColor();
		} else if (routingProtocol != null) {
			return RoutingProtocol.getColorForEnum(routingProtocol);
		}
		throw new IllegalArgumentException("color undefined for routing terminal point");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final RoutingTerminalPoint other = (RoutingTerminalPoint) obj;
		// All four fields take part, matching hashCode, so a protocol end and a default-route end
		// on the same interface and name stay distinct.
		return defaultRoute == other.defaultRoute && interfaceId.equals(other.interfaceId) && name.equals(other.name)
				&& routingProtocol == other.routingProtocol;
	}

	@Override
	public int hashCode() {
		return Objects.hash(interfaceId, name, routingProtocol, defaultRoute);
	}

	@Override
	public String toString() {
		return name;
	}
}
