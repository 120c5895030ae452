/*
 * Represents one next-hop link in the topology graph. It carries a device name, a colour, a merge
 * kind, the routing results it stands for and a starting point. Instances come only from the three
 * static factories, which check arguments for null and choose the merge kind; the private
 * constructor then takes both endpoints from the first results link. Equality and hashing cover
 * every field, so two links match only when their results lists hold equal elements in the same
 * order.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.networktopology.Node;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class NextHopLink extends AbstractTopologyLink {

	/**
	 * NONE marks a link built from one results link, DEVICE one built from a device's unmerged
	 * links, and SYSTEM one merged across the system; these three values are the only ones.
	 */
	private static enum MergeType {
		NONE, DEVICE, SYSTEM
	}

	/**
	 * Every system-merged link gets this colour, because newSystemMergedLink takes no colour
	 * argument.
	 */
	private static final Color systemMergedColor = new Color(87, 171, 206);

	private final Node source;
	private final Node dest;
	private final String deviceName;
	private final Color color;
	private final MergeType mergeType;
	/**
	 * For the merged factories this is the caller's own list; for newLink it is a new one-element
	 * list. getResultsLinkList hands out this same reference.
	 */
	private final List<? extends ResultsLink> resultsLinkList;
	private final Object startingPoint;

	public String getDeviceName() {
		return deviceName;
	}

	public Color getColor() {
		return color;
	}

	public boolean isSystemMerged() {
		return mergeType == MergeType.SYSTEM;
	}

	/**
	 * True for both merged kinds, so only links built by newLink return false.
	 */
	public boolean isMerged() {
		return mergeType == MergeType.SYSTEM || mergeType == MergeType.DEVICE;
	}

	public List<? extends ResultsLink> getResultsLinkList() {
		return resultsLinkList;
	}

	public Node getSource() {
		return source;
	}

	public Node getDest() {
		return dest;
	}

	public Object getStartingPoint() {
		return startingPoint;
	}

	private NextHopLink(String deviceName, Color color, MergeType mergeType,
			List<? extends ResultsLink> routingLinkList, Object startingPoint) {
		this.deviceName = deviceName;
		this.color = color;
		this.mergeType = mergeType;
		this.resultsLinkList = routingLinkList;
		// The list needs at least one element, or get(0) throws IndexOutOfBoundsException. For a
		// merged list, source and dest come from its first element alone, and later elements are
		// not checked against it.
		this.source = routingLinkList.get(0).source;
		this.dest = routingLinkList.get(0).dest;
		this.startingPoint = startingPoint;
	}

	public static NextHopLink newLink(String deviceName, Color color, ResultsLink link, Object startingPoint) {

		ValidationUtils.checkNull(deviceName);
		ValidationUtils.checkNull(color);
		ValidationUtils.checkNull(link);
		ValidationUtils.checkNull(startingPoint);

		// Wrapping the single link lets all three kinds share the list-based constructor.
		final List<ResultsLink> linkList = new ArrayList<>();
		linkList.add(link);

		return new NextHopLink(deviceName, color, MergeType.NONE, linkList, startingPoint);
	}

	public static NextHopLink newDeviceMergedLink(String deviceName, Color color,
			List<ResultsLink.UnmergedResultsLink> linkList, Object startingPoint) {

		ValidationUtils.checkNull(deviceName);
		ValidationUtils.checkNull(color);
		ValidationUtils.checkNull(linkList);
		ValidationUtils.checkNull(startingPoint);

		// The list is stored as passed, with no copy. Later changes by the caller show through
		// getResultsLinkList and change what equals and hashCode return.
		return new NextHopLink(deviceName, color, MergeType.DEVICE, linkList, startingPoint);
	}

	public static NextHopLink newSystemMergedLink(String deviceName, List<ResultsLink> linkList, Object startingPoint) {

		ValidationUtils.checkNull(deviceName);
		ValidationUtils.checkNull(linkList);
		ValidationUtils.checkNull(startingPoint);

		return new NextHopLink(deviceName, systemMergedColor, MergeType.SYSTEM, linkList, startingPoint);
	}

	/**
	 * Combines all seven fields with multiplier 31, counting null as 0, so it uses the same fields
	 * that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		result = prime * result + ((dest == null) ? 0 : dest.hashCode());
		result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
		result = prime * result + ((mergeType == null) ? 0 : mergeType.hashCode());
		result = prime * result + ((resultsLinkList == null) ? 0 : resultsLinkList.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((startingPoint == null) ? 0 : startingPoint.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes keeps a subclass instance from ever equalling a NextHopLink.
		if (getClass() != obj.getClass())
			return false;
		final NextHopLink other = (NextHopLink) obj;
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		if (dest == null) {
			if (other.dest != null)
				return false;
		} else if (!dest.equals(other.dest))
			return false;
		if (deviceName == null) {
			if (other.deviceName != null)
				return false;
		} else if (!deviceName.equals(other.deviceName))
			return false;
		if (mergeType == null) {
			if (other.mergeType != null)
				return false;
		} else if (!mergeType.equals(other.mergeType))
			return false;
		if (resultsLinkList == null) {
			if (other.resultsLinkList != null)
				return false;
		} else if (!resultsLinkList.equals(other.resultsLinkList))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		if (startingPoint == null) {
			if (other.startingPoint != null)
				return false;
		} else if (!startingPoint.equals(other.startingPoint))
			return false;
		return true;
	}

}
