/*
 * Immutable, serializable holder of the options for a next-hop computation: source and destination
 * addresses, a return-routing flag, a merge flag with an integer threshold, and flags for showing
 * loops and enabling colours. Values are set once in the constructor and only read back through
 * getters, so changing an option means building a new instance.
 */
package com.melritix.lanet.commons.core.routing.nexthop;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;

/**
 * This {@code NextHopRoutingSettings} class represents a set of routing settings used
 * for calculating next hop links.
 * It consists of a source and destination address, and various parameters.
 */
public class NextHopRoutingSettings implements Serializable {

	private final Ipv4Address sourceAddress;
	private final Ipv4Address destAddress;
	private final boolean returnRoutingEnabled;
	private final boolean mergedEdges;
	private final int mergedThreshold;
	private final boolean showLoops;
	private final boolean enableColors;

	public NextHopRoutingSettings(Ipv4Address sourceAddress, Ipv4Address destAddress, boolean returnRoutingEnabled, boolean mergedEdges, int mergedThreshold, boolean showLoops, boolean enableColors) {

		// Only the destination is required; the source address may be null, and the threshold is
		// stored without range checks, so zero or negative values pass through unchanged.
		if (destAddress == null) {
			throw new IllegalArgumentException("destAddress is null");
		}

		this.sourceAddress = sourceAddress;
		this.destAddress = destAddress;
		this.returnRoutingEnabled = returnRoutingEnabled;
		this.mergedEdges = mergedEdges;
		this.mergedThreshold = mergedThreshold;
		this.showLoops = showLoops;
		this.enableColors = enableColors;
	}

	public Ipv4Address getSourceAddress() {
		return this.sourceAddress;
	}

	public Ipv4Address getDestAddress() {
		return this.destAddress;
	}

	public boolean isReturnRoutingEnabled() {
		return this.returnRoutingEnabled;
	}

	public boolean isMergedEdges() {
		return this.mergedEdges;
	}

	public int getMergedThreshold() {
		return this.mergedThreshold;
	}

	public boolean isShowLoops() {
		return this.showLoops;
	}

	public boolean isEnableColors() {
		return this.enableColors;
	}
}
