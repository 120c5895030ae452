/*
 * Links two graph endpoints for a routing neighbour relation and builds its label and tooltip from
 * the neighbour record. The private constructor rejects null for all three values, so equals and
 * getLabel can call methods on them directly. The replace methods return a new link with one
 * endpoint changed and leave the current link as it was.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

public class RoutingNeighborLink extends AbstractTopologyLink implements GenericTopologyLink<Object, Object> {

	/**
	 * The quality levels for getLinkQuality, which returns only GOOD.
	 */
	public static final int GOOD = 1;
	public static final int FAIR = 0;
	public static final int POOR = -1;
	private RoutingNeighborDto neighborDto;
	private Object endPoint1;
	private Object endPoint2;

	private RoutingNeighborLink(RoutingNeighborDto neighborDto, Object endPoint1, Object endPoint2) {

		ValidationUtils.checkNull(neighborDto);
		ValidationUtils.checkNull(endPoint1);
		ValidationUtils.checkNull(endPoint2);

		this.neighborDto = neighborDto;
		this.endPoint1 = endPoint1;
		this.endPoint2 = endPoint2;
	}

	public static RoutingNeighborLink newInstance(Object endPoint1, Object endPoint2, RoutingNeighborDto dto) {
		return new RoutingNeighborLink(dto, endPoint1, endPoint2);
	}

	public RoutingNeighborDto getRoutingNeighborData() {
		return neighborDto;
	}

	@Override
	public Object getEndPoint1() {
		return endPoint1;
	}

	@Override
	public Object getEndPoint2() {
		return endPoint2;
	}

	public RoutingNeighborLink replaceEndPoint1(Object endPoint1) {
		return new RoutingNeighborLink(neighborDto, endPoint1, endPoint2);
	}

	public RoutingNeighborLink replaceEndPoint2(Object endPoint2) {
		return new RoutingNeighborLink(neighborDto, endPoint1, endPoint2);
	}

	@Override
	public String getLabel() {
		// Produces text of the form "<protocol short name>( <host device> to <neighbor address>
		// )".
		return neighborDto.getRoutingProtocol().getShortDisplayName() + "( " + neighborDto.getHostDeviceName()
				+ " to " + neighborDto.getNeighborAddress() + " )";
	}

	@Override
	public String getToolTip() {
		return getLabel();
	}

	public int getLinkQuality() {
		return GOOD;
	}

	@Override
	public boolean equals(Object obj) {
		// Endpoints are compared in order, so a link with endPoint1 and endPoint2 swapped is not
		// equal to this one.
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}

		final RoutingNeighborLink other = (RoutingNeighborLink) obj;

		return endPoint1.equals(other.endPoint1) && endPoint2.equals(other.endPoint2)
				&& getRoutingNeighborData().equals(other.getRoutingNeighborData());
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// These null checks never apply to built instances, because the constructor rejects null.
		hash = 59 * hash + (this.neighborDto != null ? this.neighborDto.hashCode() : 0);
		hash = 59 * hash + (this.endPoint1 != null ? this.endPoint1.hashCode() : 0);
		hash = 59 * hash + (this.endPoint2 != null ? this.endPoint2.hashCode() : 0);
		return hash;
	}
}
