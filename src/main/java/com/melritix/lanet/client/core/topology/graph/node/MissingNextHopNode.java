package com.melritix.lanet.client.core.topology.graph.node;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.routing.nexthop.MissingNode;

import java.util.Objects;

/**
 * A node of a next-hop path that is not on the topology: a next-hop router or the destination
 * host. It is labelled with its address.
 */
public class MissingNextHopNode {

	public static enum Type {
		HOST, NEXTHOP
	}

	private final MissingNode node;
	private final Type type;

	public MissingNextHopNode(MissingNode node, Type type) {
		ValidationUtils.checkNull(node);
		ValidationUtils.checkNull(node.getAddress());
		ValidationUtils.checkNull(type);
		this.node = node;
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The formatted address, which the GNO dialog parses back into an address.
	 */
	public String getLabel() {
		return node.getPrettyString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final MissingNextHopNode other = (MissingNextHopNode) obj;
		return type == other.type && node.equals(other.node);
	}

	@Override
	public int hashCode() {
		return Objects.hash(node, type);
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
