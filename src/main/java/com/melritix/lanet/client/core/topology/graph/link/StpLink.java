/*
 * Wraps one spanning-tree connection for the topology graph, with each getter passing straight
 * through to it. Identity rests entirely on the wrapped connection: equals compares it, and the
 * hash is taken from it once at construction. toString gathers all the getters into one line.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.StpConnection;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class StpLink extends AbstractTopologyLink {

	private final StpConnection stpConnection;
	/**
	 * Stored once, so this relies on the connection's own hash staying fixed after construction,
	 * in line with the immutable marking.
	 */
	private final int hashCode;

	public StpLink(StpConnection stpConnection) {

		ValidationUtils.checkNull(stpConnection);

		this.stpConnection = stpConnection;
		// Objects.hashCode would give 0 for null, but the check above already rejects null, so
		// this is always 185 plus the connection's hash.
		this.hashCode = 185 + Objects.hashCode(this.stpConnection);
	}

	public long getTimestamp() {
		return stpConnection.getTimestamp();
	}

	public short getVlanIndex() {
		return stpConnection.getVlanIndex();
	}

	public Pair<BridgeId, DeviceId> getRootBridge() {
		return stpConnection.getRootBridge();
	}

	public boolean isSourceRootPort() {
		return stpConnection.isSourceRootPort();
	}

	public StpPortState getSourceState() {
		return stpConnection.getSourceState();
	}

	public Pair<BridgePortId, DeviceInterfaceId> getSource() {
		return stpConnection.getSource();
	}

	public Pair<BridgePortId, DeviceInterfaceId> getDestination() {
		return stpConnection.getDestination();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final StpLink other = (StpLink) obj;

		return stpConnection.equals(other.stpConnection);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		// This calls getDisplayName on the source state and toString on the root bridge and both
		// endpoint pairs, so each of these must be non-null for toString to succeed.
		return "StpLink[timestamp=" + getTimestamp() + ", vlanIndex=" + getVlanIndex() + ", rootBridge="
				+ getRootBridge().toString() + ", isSourceRootPort=" + Boolean.toString(isSourceRootPort())
				+ ", sourceState=" + getSourceState().getDisplayName() + ", source=" + getSource().toString()
				+ ", destination=" + getDestination().toString() + "]";
	}

}
