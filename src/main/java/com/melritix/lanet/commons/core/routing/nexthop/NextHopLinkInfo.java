/*
 * Immutable, serializable record of one hop: a path index and hop count, a source description, the
 * starting device, the device of this hop and the forwarding table entries attached to it. All
 * fields are final and set once; the constructor rejects null object arguments, while the two int
 * values are stored without checks. Because it is Serializable, the list and other objects it
 * holds must also be serializable for serialization to succeed.
 */
package com.melritix.lanet.commons.core.routing.nexthop;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;

import java.io.Serializable;
import java.util.List;

public class NextHopLinkInfo implements Serializable {

	private final int pathIndex;
	private final int hopCount;
	private final DeviceSerial startingDevice;
	private final String sourceDescription;
	private final DeviceSerial device;
	private final List<ForwardingTableEntry> routeEntryList;

	public NextHopLinkInfo(int pathIndex, int hopCount, String sourceDescription, DeviceSerial startingDevice, DeviceSerial device, List<ForwardingTableEntry> routeEntryList) {

		if (sourceDescription == null) {
			throw new IllegalArgumentException("startingDeviceSerial is null");
		}
		if (device == null) {
			throw new IllegalArgumentException("device is null");
		}
		if (startingDevice == null) {
			throw new IllegalArgumentException("startingDevice is null");
		}
		if (routeEntryList == null) {
			throw new IllegalArgumentException("routeEntryList is null");
		}

		this.pathIndex = pathIndex;
		this.hopCount = hopCount;
		this.startingDevice = startingDevice;
		this.sourceDescription = sourceDescription;
		this.device = device;
		// The list is stored by reference and getRouteEntryList returns that same list, so changes
		// the caller makes to it after construction show through this object.
		this.routeEntryList = routeEntryList;
	}

	public int getPathIndex() {
		return this.pathIndex;
	}

	public int getHopCount() {
		return this.hopCount;
	}

	public String getSourceDescription() {
		return this.sourceDescription;
	}

	public DeviceSerial getStartingDeviceSerial() {
		return this.startingDevice;
	}

	public DeviceSerial getDeviceSerial() {
		return this.device;
	}

	public List<ForwardingTableEntry> getRouteEntryList() {
		return this.routeEntryList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Lists the device first, then path index, hop count, description and entries; the
		// starting device is not part of the output.
		final StringBuilder string = new StringBuilder();
		string.append("NextHopLinkInfo[");
		string.append("device=").append(this.device);
		string.append(", pathIndex=").append(this.pathIndex);
		string.append(", hopCount=").append(this.hopCount);
		string.append(", sourceDescription=").append(this.sourceDescription);
		string.append(", routeEntryList=").append(this.routeEntryList);
		return string.toString();
	}
}
