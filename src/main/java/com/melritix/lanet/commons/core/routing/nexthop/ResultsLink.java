/*
 * Models a result link from a source node to a destination node with a display colour, in three
 * concrete forms. UnmergedResultsLink carries the NextHopLinkInfo of one hop;
 * DeviceMergedResultsLink groups unmerged links under a starting device and a device;
 * SystemMergedResultsLink wraps a list of any kind of ResultsLink. The base fields are public and
 * final, set once by the constructor.
 */
package com.melritix.lanet.commons.core.routing.nexthop;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.networktopology.Node;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ResultsLink implements Serializable {

	public final Node source;
	public final Node dest;
	public final Color color;

	public ResultsLink(Node source, Node dest, Color color) {
		this.source = source;
		this.dest = dest;
		this.color = color;
	}

	public static class SystemMergedResultsLink extends ResultsLink {
		public final List<ResultsLink> links;

		public SystemMergedResultsLink(Node source, Node dest, List<ResultsLink> links) {
			// The colour is not a parameter here: every system-merged link takes the display
			// colour of RoutingProtocol.MOBILE.
			super(source, dest, RoutingProtocol.MOBILE.getDisplayColor());

			// Stored by reference, so this link and the caller share the same list contents.
			this.links = links;
		}

		@Override
		public String toString() {
			final StringBuilder string = new StringBuilder();
			string.append("SystemMergedResultsLink[");
			string.append("source=").append(this.source);
			string.append(", dest=").append(this.dest);
			string.append(", links=").append(this.links);
			string.append("]");
			return string.toString();
		}
	}

	public static class DeviceMergedResultsLink extends ResultsLink {
		public final DeviceSerial startingDevice;
		public final DeviceSerial device;
		public final List<UnmergedResultsLink> links;

		public DeviceMergedResultsLink(DeviceSerial startingDevice, DeviceSerial device, Node source, Node dest, Color color) {
			super(source, dest, color);

			this.startingDevice = startingDevice;
			this.device = device;
			// Starts empty; the field is final but the list is mutable, so callers fill it
			// directly through links.add.
			this.links = new ArrayList<>();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			final StringBuilder string = new StringBuilder();
			string.append("DeviceMergedResultsLink[");
			string.append("startingDevice=").append(this.startingDevice);
			string.append(", device=").append(this.device);
			string.append(", source=").append(this.source);
			string.append(", dest=").append(this.dest);
			string.append(", color=").append(this.color);
			string.append(", links=").append(this.links);
			string.append("]");
			return string.toString();
		}
	}

	public static class UnmergedResultsLink extends ResultsLink {

		public final NextHopLinkInfo info;

		public UnmergedResultsLink(NextHopLinkInfo info, Node source, Node dest, Color color) {
			super(source, dest, color);

			this.info = info;
		}

		@Override
		public String toString() {
			// Prints info through NextHopLinkInfo.toString, so the hop's device, indexes and route
			// entries appear inside this string.
			final StringBuilder string = new StringBuilder();
			string.append("UnmergedResultsLink[");
			string.append("info=").append(this.info);
			string.append(", source=").append(this.source);
			string.append(", dest=").append(this.dest);
			string.append(", color=").append(this.color);
			string.append("]");
			return string.toString();
		}
	}
}
