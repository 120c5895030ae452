/*
 * Mutable accumulator for one drawn segment between two endpoints, holding traffic totals, quality
 * maxima, flow ID sets and display attributes such as color and tooltip. Instances come from
 * newInstance, are filled through setters, and take in other segments through
 * mergeFlowSegmentInto. A merge sums counters, keeps the largest quality values, unions the flow
 * IDs, and recomputes the color and tooltip. Flow ID lists are handed out as cached copies that
 * are rebuilt lazily after each add. Line thickness is derived from the byte total on each call
 * rather than stored.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.common.ByteThreshholds;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.NFColorMappingMatchValues;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class EditableFlowSegment {

	/**
	 * Starts empty, and AbstractFlowSegmentBatchCreator keys segments by this value, so segments
	 * that never get an ID all share the empty key.
	 */
	private String segmentId = "";
	/**
	 * Stays 0 until an unmerged batch sees the second or later collision on the same base ID.
	 */
	private int duplicateId = 0;
	private final FlowSegmentEndPoint<?> fromEndPoint;
	private final FlowSegmentEndPoint<?> toEndPoint;
	private long bytes = 0L;
	private float bitRate = 0.0f;
	/**
	 * For jitterMax, packetLossCount and networkDelay, null means no data; a merge keeps the
	 * larger value and never replaces a value with null.
	 */
	private Double jitterMax = null;
	private Long packetLossCount = null;
	private Long networkDelay = null;
	private Long packets = null;
	/**
	 * Counts merged parts that had no packet count; mergeFlowSegmentInto shows how this segment
	 * itself is counted.
	 */
	private int packetsNoData = 0;
	private int numberOfFlows = 0;
	/**
	 * Set from the zero-byte threshold at construction; setBytes does not refresh it.
	 */
	private Color color = ByteThreshholds.getThreshhold(bytes).getColor();
	private final Set<UUID> flowIds = new LinkedHashSet<UUID>();
	/**
	 * Cleared on every addFlowId so the next getFlowIds rebuilds it; volatile makes the cleared or
	 * rebuilt reference visible to other threads.
	 */
	private volatile List<UUID> flowIdsCopy = null;
	private final Set<UUID> relatedFlowIds = new LinkedHashSet<UUID>();
	private volatile List<UUID> relatedFlowIdsCopy = null;
	private String tooltipText = "";

	private EditableFlowSegment(FlowSegmentEndPoint<?> firstEndPoint, FlowSegmentEndPoint<?> secondEndPoint) {
		ValidationUtils.checkNull(firstEndPoint);
		ValidationUtils.checkNull(secondEndPoint);

		this.fromEndPoint = firstEndPoint;
		this.toEndPoint = secondEndPoint;
	}
	
	public static EditableFlowSegment newInstance(FlowSegmentEndPoint<?> firstEndPoint, FlowSegmentEndPoint<?> secondEndPoint) {
		return new EditableFlowSegment(firstEndPoint, secondEndPoint);
	}

	public void mergeFlowSegmentInto(EditableFlowSegment otherSegment,
                                     ColorMappingType colorMappingType, FlowColorMappingManager flowColorMappingManager) {
		ValidationUtils.checkNull(otherSegment);

		// The LinkedHashSet ignores IDs that are already present, so the union keeps first-seen
		// order.
		for (UUID flowId : otherSegment.getFlowIds()) {
			addFlowId(flowId);
		}
		for (UUID relatedFlowId : otherSegment.getRelatedFlowIds()) {
			addRelatedFlowId(relatedFlowId);
		}

		// Counts, bytes and bit rate are summed; for example, 1000 bytes merged with 500 gives
		// 1500, and that total also sets getThickness.
		numberOfFlows += otherSegment.getNumberOfFlows();
		bytes += otherSegment.bytes;
		bitRate += otherSegment.bitRate;
		// Keeps the maximum: 3.0 merged with 5.0 gives 5.0, while a null on the other side leaves
		// this value as it is.
		if (otherSegment.jitterMax != null)
			if (jitterMax == null)
				jitterMax = otherSegment.jitterMax;
			else if (otherSegment.jitterMax > jitterMax)
				jitterMax = otherSegment.jitterMax;

		if (otherSegment.packetLossCount != null)
			if (packetLossCount == null)
				packetLossCount = otherSegment.packetLossCount;
			else if (otherSegment.packetLossCount > packetLossCount)
				packetLossCount = otherSegment.packetLossCount;

		if (otherSegment.networkDelay != null)
			if (networkDelay == null)
				networkDelay = otherSegment.networkDelay;
			else if (otherSegment.networkDelay > networkDelay)
				networkDelay = otherSegment.networkDelay;

		// Both packet counts present: they are summed. This one null and the other 200: packets
		// becomes 200 and packetsNoData rises from 0 to 1, counting this segment. Both null with
		// packetsNoData at 0: it goes to 2 (this one and the other), and a third part without
		// packets makes it 3.
		if (otherSegment.packets != null) {
			if (packets != null) {
				packets += otherSegment.packets;
			} else {
				
			packets = otherSegment.packets;
				if (packetsNoData == 0)
					packetsNoData++;
			}
		} else {
			if (packetsNoData == 0 && packets == null)
				packetsNoData++;
			packetsNoData++;
		}
			
		// merging segments requires that color and bitrate is recalculated
		if (colorMappingType == ColorMappingType.BYTE_COUNT) {
			final IpAddress dummyIp = FlowSegmentUtilities.PLACEHOLDER_IP;
			color = flowColorMappingManager.getColorForEntry(colorMappingType,
					new NFColorMappingMatchValues(dummyIp, dummyIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(0), bytes, 0.0f, 0L, 0.0, 0L));
		} else if (colorMappingType == ColorMappingType.RATE) {
			final IpAddress dummyIp = FlowSegmentUtilities.PLACEHOLDER_IP;
			color = flowColorMappingManager.getColorForEntry(colorMappingType,
					new NFColorMappingMatchValues(dummyIp, dummyIp, IpProtocol.valueOf(StandardIpProtocol.TCP.getValue()), 0, 0, Dscp.values().get(0), 0L, bitRate, 0L, 0.0, 0L));

		} else if (numberOfFlows == 1){
			color = otherSegment.getColor();
		}
		
		// Runs last because the tooltip builder receives this segment with all merged values
		// already in place.
		setTooltipText(FlowSegmentUtilities.buildMergedFlowTooltip(this));
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public int getDuplicateId() {
		return duplicateId;
	}

	public void setDuplicateId(int duplicateId) {
		this.duplicateId = duplicateId;
	}

	public void addFlowId(UUID flowId) {
		flowIds.add(flowId);
		flowIdsCopy = null;
	}

	public void addRelatedFlowId(UUID relatedFlowId) {
		relatedFlowIds.add(relatedFlowId);
		relatedFlowIdsCopy = null;
	}

	/**
	 * Returns the same list instance until the next addFlowId; a list already handed out is a
	 * snapshot and does not show later adds.
	 */
	public List<UUID> getFlowIds() {
		if (flowIdsCopy == null)
			flowIdsCopy = new ArrayList<UUID>(flowIds);
		return flowIdsCopy;
	}

	public List<UUID> getRelatedFlowIds() {
		if (relatedFlowIdsCopy == null)
			relatedFlowIdsCopy = new ArrayList<UUID>(relatedFlowIds);
		return relatedFlowIdsCopy;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public FlowSegmentEndPoint<?> getFromEndPoint() {
		return fromEndPoint;
	}

	public FlowSegmentEndPoint<?> getToEndPoint() {
		return toEndPoint;
	}

	/**
	 * Looked up from bytes on every call, so it follows setBytes and merges without a cached
	 * value.
	 */
	public float getThickness() {
		return ByteThreshholds.getThreshhold(bytes).getWidth();
	}

	public float getBitRate() {
		return bitRate;
	}
	
	public void setBitRate(float bitRate){
		this.bitRate = bitRate;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public Long getPackets() {
		return packets;

	}

	public Double getJitterMax() {
		return jitterMax;
	}

	public Long getPacketLossCount() {
		return packetLossCount;

	}

	public Long getNetworkDelay() {
		return networkDelay;

	}

	public void setPackets(Long packets) {
		this.packets = packets;
	}

	public void setJitterMax(Double jitterMax) {
		this.jitterMax = jitterMax;
	}

	public void setPacketLossCount(Long packetLossCount) {
		this.packetLossCount = packetLossCount;
	}

	public void setNetworkDelay(Long networkDelay) {
		this.networkDelay = networkDelay;
	}

	public int getPacketsNoData() {
		return packetsNoData;
	}

	public int getNumberOfFlows() {
		return numberOfFlows;
	}

	public void setNumberOfFlows(int numberOfFlows) {
		this.numberOfFlows = numberOfFlows;
	}

	public String getTooltipText() {
		return tooltipText;
	}
	
	public void setTooltipText(String tooltipText){
		this.tooltipText = tooltipText;
	}

	@Override
	public String toString() {
		return "EditableFlowSegement[" + getSegmentId() + "]";
	}
}
