/*
 * Records, per flow ID, the NetFlow entries for which a node is the source and those for which it
 * is the destination, and from these decides for which flows the node is a terminal. Callers fill
 * both maps through addSource and addDestination, and can drop a flow with the remove methods. The
 * terminal queries then compare the two maps. A flow counts for the node when the node appears on
 * only one side, or when a device reports the flow on both sides. The shouldHave methods run the
 * same checks but stop at the first match.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FlowEndPointConnectedToNode {

	/**
	 * Both maps keep flows in first-added order, and an entry added twice to the same flow is
	 * stored once.
	 */
	private final Map<UUID, Set<NetFlowEntry>> sourceFlowsMap = new LinkedHashMap<UUID, Set<NetFlowEntry>>();
	private Map<UUID, Set<NetFlowEntry>> destinationFlowsMap = new LinkedHashMap<UUID, Set<NetFlowEntry>>();

	private FlowEndPointConnectedToNode() {

	}

	public static FlowEndPointConnectedToNode newInstance() {

		return new FlowEndPointConnectedToNode();
	}

	/**
	 * The set for a flow is created on its first add.
	 */
	public void addDestination(UUID flowId, NetFlowEntry deviceFlow) {
		ValidationUtils.checkNull(flowId);
		ValidationUtils.checkNull(deviceFlow);

		Set<NetFlowEntry> flows = destinationFlowsMap.get(flowId);
		
		if (flows == null) {
			flows = new LinkedHashSet<NetFlowEntry>();
			destinationFlowsMap.put(flowId, flows);
		}
		
		flows.add(deviceFlow);
	}

	/**
	 * Removes all destination entries of the flow at once; nothing changes if the flow was never
	 * recorded.
	 */
	public void removeDestinationFlows(UUID flowId) {
		ValidationUtils.checkNull(flowId);

		destinationFlowsMap.remove(flowId);
	}

	public void addSource(UUID flowId, NetFlowEntry deviceFlow) {
		ValidationUtils.checkNull(flowId);
		ValidationUtils.checkNull(deviceFlow);

		Set<NetFlowEntry> flows = sourceFlowsMap.get(flowId);

		if (flows == null) {
			flows = new LinkedHashSet<NetFlowEntry>();
			sourceFlowsMap.put(flowId, flows);
		}

		flows.add(deviceFlow);
	}

	public void removeSourceFlows(UUID flowId) {
		ValidationUtils.checkNull(flowId);

		sourceFlowsMap.remove(flowId);
	}

	/**
	 * Returns null, not an empty set, for an unknown flow ID, and otherwise the stored set itself.
	 */
	public Set<NetFlowEntry> getSourceFlows(UUID flowId) {
		return sourceFlowsMap.get(flowId);
	}

	/**
	 * quitOnMatch lets the existence checks stop at the first matching flow. If both maps are
	 * empty, the shortcut below does not apply and the result is an empty set.
	 */
	private Set<UUID> getIncomingTerminals(final boolean quitOnMatch)
	{
		final Set<UUID> sourceFlowIds = this.sourceFlowsMap.keySet();
		final Set<UUID> destinationFlowIds = this.destinationFlowsMap.keySet();

		// easily verify if this node is a terminal
		if (!sourceFlowIds.isEmpty() && destinationFlowIds.isEmpty()) {
			// The map's key set view is returned directly, so it reflects later changes, and
			// removing from it removes from the map.
			return sourceFlowIds;
		}

		final Set<UUID> incomingFlows = new LinkedHashSet<UUID>();

		// if the intersection of source and destination flow ids is empty, then the node is not an incoming node
		final Set<UUID> commonFlowIds = CollectionUtils.setIntersection(sourceFlowIds, destinationFlowIds);
		if (!commonFlowIds.isEmpty()) {
			for (UUID commonFlowId : commonFlowIds) {
				Set<NetFlowEntry> sourceFlows = sourceFlowsMap.get(commonFlowId);
				Set<DeviceSerial> sourceDevices = new HashSet<DeviceSerial>();
				for (NetFlowEntry sourceFlow : sourceFlows) {
					DeviceSerial deviceSerial = sourceFlow.getDeviceSerial();
					sourceDevices.add(deviceSerial);
				}

				Set<NetFlowEntry> destinationFlows = destinationFlowsMap.get(commonFlowId);
				Set<DeviceSerial> destinationDevices = new HashSet<DeviceSerial>();
				for (NetFlowEntry destinationFlow : destinationFlows) {
					DeviceSerial deviceSerial = destinationFlow.getDeviceSerial();
					destinationDevices.add(deviceSerial);
				}

				// Example: flow F has source entries from devices A and B and destination entries
				// from B and C; they share B, so F counts. With sources only from A and
				// destinations only from C, F does not count.
				final Set<DeviceSerial> commonDevices = CollectionUtils.setIntersection(sourceDevices, destinationDevices);
				if (!commonDevices.isEmpty()) {
					incomingFlows.add(commonFlowId);
					if (quitOnMatch){
						return incomingFlows;
					}
				}
			}
		}
		
		return incomingFlows;
	}

	/**
	 * @return a set of flow identifiers for which this node is considered to be an incoming node (there is ingress
	 *         traffic to this node)
	 */
	public Set<UUID> getIncomingTerminals()
	{
		return getIncomingTerminals(false);
	}

	/**
	 * Mirrors getIncomingTerminals with the shortcut reversed; for flows in both maps the test is
	 * the same, so a flow found here by the shared-device rule is also returned by
	 * getIncomingTerminals.
	 */
	private Set<UUID> getOutgoingTerminals(final boolean quitOnMatch)
	{
		final Set<UUID> sourceFlowIds = this.sourceFlowsMap.keySet();
		final Set<UUID> destinationFlowIds = this.destinationFlowsMap.keySet();

		// easily verify if this node is a terminal
		if (sourceFlowIds.isEmpty() && !destinationFlowIds.isEmpty()) {
			// Only destination entries exist, so every recorded flow is returned as the live key
			// set view of destinationFlowsMap.
			return destinationFlowIds;
		}

		final Set<UUID> outgoingFlows = new LinkedHashSet<UUID>();

		// if the intersection of source and destination flow ids is empty, then the node is not an outgoing node
		final Set<UUID> commonFlowIds = CollectionUtils.setIntersection(sourceFlowIds, destinationFlowIds);
		if (!commonFlowIds.isEmpty()) {
			for (UUID commonFlowId : commonFlowIds) {
				Set<NetFlowEntry> sourceFlows = sourceFlowsMap.get(commonFlowId);
				Set<DeviceSerial> sourceDevices = new HashSet<DeviceSerial>();
				for (NetFlowEntry sourceFlow : sourceFlows) {
					DeviceSerial deviceSerial = sourceFlow.getDeviceSerial();
					sourceDevices.add(deviceSerial);
				}

				Set<NetFlowEntry> destinationFlows = destinationFlowsMap.get(commonFlowId);
				Set<DeviceSerial> destinationDevices = new HashSet<DeviceSerial>();
				for (NetFlowEntry destinationFlow : destinationFlows) {
					DeviceSerial deviceSerial = destinationFlow.getDeviceSerial();
					destinationDevices.add(deviceSerial);
				}

				final Set<DeviceSerial> commonDevices = CollectionUtils.setIntersection(sourceDevices, destinationDevices);
				if (!commonDevices.isEmpty()) {
					outgoingFlows.add(commonFlowId);
					if (quitOnMatch){
						return outgoingFlows;
					}
				}
			}
		}

		return outgoingFlows;
	}

	/**
	 * @return a set of flow identifiers for which this node is considered to be an outgoing node (there is egress
	 *         traffic from this node)
	 */
	public Set<UUID> getOutgoingTerminals()
	{
		return getOutgoingTerminals(false);
	}

	/**
	 * Returns null for an unknown flow ID.
	 */
	public Set<NetFlowEntry> getDestinationFlows(UUID flowId) {
		return destinationFlowsMap.get(flowId);
	}

	/**
	 * Returns true also when the node has source entries and no destination entries at all.
	 */
	public boolean shouldHaveAnIncomingTerminal() {		
		final Set<UUID> incomingTerminalFlowIds = getIncomingTerminals(true);
		return !incomingTerminalFlowIds.isEmpty();
	}
	
	/**
	 * Returns true also when the node has destination entries and no source entries at all.
	 */
	public boolean shouldHaveAnOutgoingTerminal() {
		final Set<UUID> outgoingTerminalFlowIds = getOutgoingTerminals(true);
		return !outgoingTerminalFlowIds.isEmpty();
	}
	

}
