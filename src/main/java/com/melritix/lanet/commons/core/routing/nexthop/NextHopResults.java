/*
 * Collects the outcome of a next-hop computation toward one destination address: three lists of
 * result links (merged, common and unmerged), missing next-hop nodes keyed by address, endpoint
 * descriptions, coloured starting subnets, unroutable devices, per-device colours and a map from
 * integers to booleans read through getExceededTtlMap. The three link lists are created empty
 * here, while every other collection comes from the caller and is kept by reference. Callers fill
 * the results through the add methods, read them through getters that return the live collections,
 * and can reset everything with clearNextHopResults.
 */
package com.melritix.lanet.commons.core.routing.nexthop;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.networktopology.Interface;
import com.melritix.lanet.commons.core.networktopology.Network;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NextHopResults implements Serializable {

	private final Ipv4Address destination;

	// This field represents the final system links of the network topology,
	// merged : direct IP connection between systems.
	private final List<ResultsLink> mergedLinkList;

	// This field represents the common system links of the network topology.
	private final List<ResultsLink> commonLinkList;

	// This field represents the final system links of the network topology,
	// unmerged : direct IP connection between systems.
	private final List<ResultsLink> unmergedLinkList;

	/**
	 * Keyed by the next-hop address, so each address maps to at most one MissingNode; a later put
	 * for the same address replaces the earlier node.
	 */
	private final Map<IpAddress, MissingNode> missingNextHops;
	/**
	 * Duplicate detection relies on EndpointInfo.equals and hashCode below, so an endpoint equal
	 * to one already present is kept only once.
	 */
	private final Set<EndpointInfo> endpoints;
	private final Set<Pair<Ipv4Subnet, Color>> startingPoints;
	private final Set<DeviceSerial> unroutableDevices;
	private final Map<DeviceSerial, Color> deviceColoration;
	private final Map<Integer, Boolean> exceededTtl;

	/**
	 * Only references are stored and nothing is checked for null; a null collection argument makes
	 * clearNextHopResults and the matching add method throw NullPointerException.
	 */
	public NextHopResults(Ipv4Address destination, Map<IpAddress, MissingNode> missingNextHops, Set<EndpointInfo> endpoints, Set<Pair<Ipv4Subnet, Color>> startingPoints, Set<DeviceSerial> unroutableDevices, Map<DeviceSerial, Color> deviceColoration, Map<Integer, Boolean> exceededTtlMap) {

		this.destination = destination;

		// These three lists are owned by this object and start empty, unlike the caller-supplied
		// collections stored below.
		this.mergedLinkList = new ArrayList<>();
		this.commonLinkList = new ArrayList<>();
		this.unmergedLinkList = new ArrayList<>();
		this.missingNextHops = missingNextHops;
		this.endpoints = endpoints;
		this.startingPoints = startingPoints;
		this.unroutableDevices = unroutableDevices;
		this.deviceColoration = deviceColoration;
		this.exceededTtl = exceededTtlMap;
	}

	/**
	 * Empties all nine collections in place; six of them are the caller's own objects, so the
	 * caller sees them emptied too, and an unmodifiable one makes this throw
	 * UnsupportedOperationException. The destination is kept.
	 */
	public void clearNextHopResults() {
		this.missingNextHops.clear();
		this.endpoints.clear();
		this.startingPoints.clear();
		this.unroutableDevices.clear();
		this.deviceColoration.clear();
		this.mergedLinkList.clear();
		this.commonLinkList.clear();
		this.unmergedLinkList.clear();
		this.exceededTtl.clear();
	}

	/**
	 * Appends in call order and keeps duplicates, since the target is a list; the common and
	 * unmerged variants below follow the same rule.
	 */
	public void addMergedResultsLink(ResultsLink link) {

		if (link == null) {
			throw new IllegalArgumentException("link is null");
		}

		this.mergedLinkList.add(link);
	}

	public void addCommonResultsLink(ResultsLink link) {

		if (link == null) {
			throw new IllegalArgumentException("link is null");
		}

		this.commonLinkList.add(link);
	}

	public void addUnmergedResultsLink(ResultsLink link) {

		if (link == null) {
			throw new IllegalArgumentException("link is null");
		}

		this.unmergedLinkList.add(link);
	}

	/**
	 * Returns the live list rather than a copy, as do the other getters, so edits through it
	 * change these results directly.
	 */
	public List<ResultsLink> getMergedResultsLinkList() {
		return this.mergedLinkList;
	}

	public List<ResultsLink> getCommonLinkList() {
		return this.commonLinkList;
	}

	public List<ResultsLink> getUnmergedLinkList() {
		return this.unmergedLinkList;
	}

	public Map<IpAddress, MissingNode> getMissingNextHops() {
		return this.missingNextHops;
	}

	public Ipv4Address getDestination() {
		return this.destination;
	}

	public void addEndpoint(EndpointInfo info) {

		if (info == null) {
			throw new IllegalArgumentException("info is null");
		}

		this.endpoints.add(info);
	}

	public Set<EndpointInfo> getEndpoints() {
		return this.endpoints;
	}

	public void addStartingPoint(Pair<Ipv4Subnet, Color> point) {

		if (point == null) {
			throw new IllegalArgumentException("point is null");
		}

		this.startingPoints.add(point);
	}

	public Set<Pair<Ipv4Subnet, Color>> getStartingPoints() {
		return startingPoints;
	}

	public Set<DeviceSerial> getUnroutableDevices() {
		return this.unroutableDevices;
	}

	public Map<DeviceSerial, Color> getDeviceColoration() {
		return this.deviceColoration;
	}

	public Map<Integer, Boolean> getExceededTtlMap() {
		return this.exceededTtl;
	}

	/**
	 * Tells which EndpointInfo field holds the endpoint; NONE is not assigned by any constructor
	 * or setter of EndpointInfo.
	 */
	public static enum EndpointType implements Serializable {
		NONE,
		NODE,
		INTERFACE,
		NETWORK;
	}

	/**
	 * Describes one endpoint as a node, an interface or a network with its colour; the type
	 * reflects whichever constructor or setter ran last.
	 */
	public static class EndpointInfo implements Serializable {
		private EndpointType type;
		private MissingNode node;
		private Interface inter;
		private Network network;
		private Color networkColor;

		public EndpointInfo(MissingNode node) {
			this.type = EndpointType.NODE;
			this.node = node;
		}

		public EndpointInfo(Interface inter) {
			this.type = EndpointType.INTERFACE;
			this.inter = inter;
		}

		public EndpointInfo(Network network, Color networkColor) {
			this.type = EndpointType.NETWORK;
			this.network = network;
			this.networkColor = networkColor;
		}

		/**
		 * Switches the type but leaves any interface, network or colour set earlier in place, and
		 * those fields still take part in equals and hashCode.
		 */
		public void setNode(MissingNode node) {
			this.node = node;
			this.type = EndpointType.NODE;
		}

		public MissingNode getNode() {
			return this.node;
		}

		public void setInterface(Interface inter) {
			this.inter = inter;
			this.type = EndpointType.INTERFACE;
		}

		public Interface getInterface() {
			return this.inter;
		}

		/**
		 * Keeps the current networkColor, which only the network constructor sets; after building
		 * from a node or interface it stays null here.
		 */
		public void setNetwork(Network network) {
			this.network = network;
			this.type = EndpointType.NETWORK;
		}

		public Network getNetwork() {
			return this.network;
		}

		public EndpointType getType() {
			return this.type;
		}

		public Color getNetworkColor() {
			return this.networkColor;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// Folds all five fields, null counting as 0, the same fields equals compares, so equal
			// endpoints produce equal hash codes.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.inter == null) ? 0 : this.inter.hashCode());
			result = prime * result + ((this.network == null) ? 0 : this.network.hashCode());
			result = prime * result + ((this.networkColor == null) ? 0 : this.networkColor.hashCode());
			result = prime * result + ((this.node == null) ? 0 : this.node.hashCode());
			result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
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
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			EndpointInfo other = (EndpointInfo) obj;
			if (this.inter == null) {
				if (other.inter != null) {
					return false;
				}
			} else if (!this.inter.equals(other.inter)) {
				return false;
			}
			if (this.network == null) {
				if (other.network != null) {
					return false;
				}
			} else if (!this.network.equals(other.network)) {
				return false;
			}
			if (this.networkColor == null) {
				if (other.networkColor != null) {
					return false;
				}
			} else if (!this.networkColor.equals(other.networkColor)) {
				return false;
			}
			if (this.node == null) {
				if (other.node != null) {
					return false;
				}
			} else if (!this.node.equals(other.node)) {
				return false;
			}
			if (this.type == null) {
				if (other.type != null) {
					return false;
				}
			} else if (!this.type.equals(other.type)) {
				return false;
			}
			return true;
		}
	}
}
