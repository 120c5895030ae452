/*
 * Mutable, ordered group of unmerged result links forming one path, identified by an index and the
 * device it starts from.
 */
package com.melritix.lanet.commons.core.routing.nexthop;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.ArrayList;
import java.util.List;

public class NextHopPath {

	private final int index;
	private final DeviceSerial startingDevice;
	private final List<ResultsLink.UnmergedResultsLink> links;

	public NextHopPath(int index, DeviceSerial startingDevice) {
		this.index = index;
		this.startingDevice = startingDevice;

		// Starts empty; addLink appends in call order, and getLinks returns this live list, so
		// callers adding to it directly also change the path.
		this.links = new ArrayList<>();
	}

	public void addLink(ResultsLink.UnmergedResultsLink link) {
		this.links.add(link);
	}

	public int getIndex() {
		return this.index;
	}

	public DeviceSerial getStartingDevice() {
		return this.startingDevice;
	}

	public List<ResultsLink.UnmergedResultsLink> getLinks() {
		return this.links;
	}
}
