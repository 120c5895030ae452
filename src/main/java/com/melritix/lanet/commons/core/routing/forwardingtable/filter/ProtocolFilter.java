package com.melritix.lanet.commons.core.routing.forwardingtable.filter;

import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

/**
 * This {@code ProtocolFilter} class filters the forwarding table entries that have a specific matching routing protocol.
 * An array of {@code RoutingProtocol} is given upon instantiation of the class, and all filtered entries must have at least
 * one matching routing protocol in the array.
 */
public class ProtocolFilter implements ForwardingTableFilter {

	/**
	 * The array is kept by reference, not copied. An empty array rejects every entry.
	 */
	private RoutingProtocol[] matchingProtocols;

	public ProtocolFilter(RoutingProtocol[] matchingProtocols) {

		if (matchingProtocols == null) {
			throw new IllegalArgumentException("matchingProtocols is null");
		}

		this.matchingProtocols = matchingProtocols;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean filter(FullForwardingTableEntry entry) {

		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}

		RoutingProtocol targetProtocol = entry.getRoutingProtocol();

		for (RoutingProtocol p : this.matchingProtocols) {
			// && binds tighter than ||. The test is an identity match, or OTHER standing in for
			// any protocol whose isOtherProtocol() returns true.
			if (p == targetProtocol || p == RoutingProtocol.OTHER && targetProtocol.isOtherProtocol()) {
				return true;
			}
		}

		return false;
	}
}
