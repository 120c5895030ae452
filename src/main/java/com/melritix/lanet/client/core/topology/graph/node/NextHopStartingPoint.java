package com.melritix.lanet.client.core.topology.graph.node;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.awt.Color;

/**
 * A subnet a next-hop path starts from, drawn in the color of the paths that leave it. Two
 * starting points are equal when their subnets are.
 */
public class NextHopStartingPoint {

	private final Ipv4Subnet subnet;
	private final Color color;

	public NextHopStartingPoint(Ipv4Subnet subnet, Color color) {
		ValidationUtils.checkNull(subnet);
		ValidationUtils.checkNull(color);
		this.subnet = subnet;
		this.color = color;
	}

	public Ipv4Subnet getSubnet() {
		return subnet;
	}

	public Color getColor() {
		return color;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return subnet.equals(((NextHopStartingPoint) obj).subnet);
	}

	@Override
	public int hashCode() {
		return subnet.hashCode();
	}

	@Override
	public String toString() {
		return subnet.format();
	}
}
