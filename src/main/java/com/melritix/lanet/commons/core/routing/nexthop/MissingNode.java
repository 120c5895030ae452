/*
 * A Node identified only by an IP address and a subnet, both fixed at construction and allowed to
 * be null. Equality and hashing use both fields, so two instances with the same address and subnet
 * count as one node in sets and as map keys.
 */
package com.melritix.lanet.commons.core.routing.nexthop;

import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.networktopology.Node;

public class MissingNode implements Node {

	private final IpAddress address;
	private final Ipv4Subnet subnet;

	public MissingNode(IpAddress address, Ipv4Subnet subnet) {
		this.address = address;
		this.subnet = subnet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Combines address then subnet with the usual factor 31, null counting as 0; with both
		// fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.address == null) ? 0 : this.address.hashCode());
		result = prime * result + ((this.subnet == null) ? 0 : this.subnet.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass is never equal to a plain
		// MissingNode, which keeps equals symmetric.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		MissingNode other = (MissingNode) obj;
		if (this.address == null) {
			if (other.address != null) {
				return false;
			}
		} else if (!this.address.equals(other.address)) {
			return false;
		}
		if (this.subnet == null) {
			if (other.subnet != null) {
				return false;
			}
		} else if (!this.subnet.equals(other.subnet)) {
			return false;
		}
		return true;
	}

	public IpAddress getAddress() {
		return this.address;
	}

	public Ipv4Subnet getSubnet() {
		return subnet;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPrettyString() {
		// Formats only the address; the subnet does not appear in the pretty string.
		return this.address.format();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		final StringBuilder string = new StringBuilder();
		string.append("[MissingNode");
		string.append(" address=").append(this.address);
		string.append(", subnet=").append(this.subnet);
		string.append("]");
		return string.toString();
	}
}
