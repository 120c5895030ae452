/*
 * Turns NetFlow entries into flow segments for one endpoint type, flow direction and color
 * mapping. Subclasses supply addDeviceFlows and createFlowSegments, and pass the segments they
 * build to addSegment or addSegments. Those methods store each segment by its ID in flowSegmentMap
 * and index it under every related flow ID in relatedFlowIdToSegmentListMap. Interface endpoints
 * are cached per device and interface index, so later lookups reuse the same endpoint object. The
 * mergeFlows flag decides whether a segment whose ID is already stored is folded into the stored
 * one or kept apart under a duplicate ID. All state is held in plain maps with no locking.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointBuilder;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointSegmentEndPoints;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractFlowSegmentBatchCreator {

	protected final NFResources.EndPointType endPointType;
	protected final NFResources.FlowDirectionalType flowDirectionalType;
	protected final ColorMappingType colorMappingType;

	/**
	 * The outer key is a related flow ID, and the inner map goes from segment ID to segment.
	 * Adding the same segment ID again for a flow replaces the entry instead of duplicating it,
	 * and the outer LinkedHashMap keeps flow IDs in the order they were first seen.
	 */
	protected Map<UUID, Map<String, EditableFlowSegment>> relatedFlowIdToSegmentListMap = new LinkedHashMap<UUID, Map<String, EditableFlowSegment>>();
	/**
	 * addInterfaceSegmentEndPoint fills this cache and getInterfaceSegmentEndPoint reads it; the
	 * inner map is keyed by interface index.
	 */
	protected Map<DeviceSerial, Map<Integer, FlowSegmentInterfaceEndPoint>> segmentEndPointInterfaceIndexMap = new HashMap<DeviceSerial, Map<Integer, FlowSegmentInterfaceEndPoint>>();
	/**
	 * Holds every added segment in insertion order; putting a key that is already present keeps
	 * its original position in the LinkedHashMap.
	 */
	protected Map<String, EditableFlowSegment> flowSegmentMap = new LinkedHashMap<String, EditableFlowSegment>();
	protected final Map<FlowEndPointSegmentEndPoints<?>, FlowEndPointBuilder<?>> flowEndPointsMap = new HashMap<FlowEndPointSegmentEndPoints<?>, FlowEndPointBuilder<?>>();
	protected boolean mergeFlows = false;
	/**
	 * Maps an unmerged base segment ID to the number of collisions seen on it; only addSegment
	 * uses it, and only when mergeFlows is false.
	 */
	protected Map<String, AtomicInteger> segmentIdToDuplicateIdMap = new HashMap<String, AtomicInteger>();

	protected final FlowColorMappingManager flowColorMappingManager;

	/**
	 * Each required collaborator goes through ValidationUtils.checkNull before it is stored;
	 * mergeFlows is fixed here and later read by addSegment.
	 */
	protected AbstractFlowSegmentBatchCreator(NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType,
			ColorMappingType colorMappingType, FlowColorMappingManager flowColorMappingManager,
			boolean mergeFlows) {

		ValidationUtils.checkNull(endPointType);
		ValidationUtils.checkNull(flowDirectionalType);
		ValidationUtils.checkNull(colorMappingType);
		ValidationUtils.checkNull(flowColorMappingManager);

		this.endPointType = endPointType;
		this.flowDirectionalType = flowDirectionalType;
		this.colorMappingType = colorMappingType;
		this.flowColorMappingManager = flowColorMappingManager;
		this.mergeFlows = mergeFlows;
	}

	/**
	 * Runs the same checks as the other constructor, and also checks the interface map and the
	 * entry list.
	 */
	protected AbstractFlowSegmentBatchCreator(NFResources.EndPointType endPointType, NFResources.FlowDirectionalType flowDirectionalType,
			ColorMappingType colorMappingType, FlowColorMappingManager flowColorMappingManager,
			boolean mergeFlows, InterfaceInfoMap selectedInterfacesMap,
			List<NetFlowEntry> netflowEntryList) {

		ValidationUtils.checkNull(endPointType);
		ValidationUtils.checkNull(flowDirectionalType);
		ValidationUtils.checkNull(colorMappingType);
		ValidationUtils.checkNull(flowColorMappingManager);
		ValidationUtils.checkNull(selectedInterfacesMap);
		ValidationUtils.checkNull(netflowEntryList);

		this.endPointType = endPointType;
		this.flowDirectionalType = flowDirectionalType;
		this.colorMappingType = colorMappingType;
		this.flowColorMappingManager = flowColorMappingManager;
		this.mergeFlows = mergeFlows;
	}

	/**
	 * Returns null when the device has no cached endpoints or that index has not been cached, so
	 * the caller can build an endpoint and register it with addInterfaceSegmentEndPoint.
	 */
	protected FlowSegmentInterfaceEndPoint getInterfaceSegmentEndPoint(DeviceSerial deviceSerial, int interfaceIndex) {
		ValidationUtils.checkNull(deviceSerial);

		FlowSegmentInterfaceEndPoint flowSegmentInterfaceEndPoint = null;

		Map<Integer, FlowSegmentInterfaceEndPoint> segmentEndPointInterfaceMap = segmentEndPointInterfaceIndexMap.get(deviceSerial);
		if (segmentEndPointInterfaceMap != null) {
			flowSegmentInterfaceEndPoint = segmentEndPointInterfaceMap.get(interfaceIndex);
		}

		return flowSegmentInterfaceEndPoint;
	}

	/**
	 * The endpoint is keyed by its own getInterfaceIndex() rather than by a separate argument, so
	 * a later endpoint for the same device and index replaces the earlier one.
	 */
	protected void addInterfaceSegmentEndPoint(DeviceSerial deviceSerial, FlowSegmentInterfaceEndPoint flowSegmentInterfaceEndPoint) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(flowSegmentInterfaceEndPoint);

		Map<Integer, FlowSegmentInterfaceEndPoint> segmentEndPointInterfaceMap = segmentEndPointInterfaceIndexMap.get(deviceSerial);
		if (segmentEndPointInterfaceMap == null) {
			segmentEndPointInterfaceMap = new HashMap<Integer, FlowSegmentInterfaceEndPoint>();
		}

		segmentEndPointInterfaceMap.put(flowSegmentInterfaceEndPoint.getInterfaceIndex(), flowSegmentInterfaceEndPoint);

		// This put matters only when the inner map was just created; for an existing map it stores
		// the same instance again.
		segmentEndPointInterfaceIndexMap.put(deviceSerial, segmentEndPointInterfaceMap);
	}

	public abstract int addDeviceFlows(InterfaceInfoMap selectedInterfacesMap,
			Map<String, InterfaceInfo> selectedConversationInterfacesMap,
			List<NetFlowEntry> netflowEntryList);

	/**
	 * Segments are added in list order, so among colliding IDs the earlier segment becomes the
	 * merge target or keeps the undecorated ID.
	 */
	protected void addSegments(List<EditableFlowSegment> segments) {
		ValidationUtils.checkNull(segments);

		for (EditableFlowSegment segment : segments) {
			addSegment(segment);
		}

	}

	protected void addSegment(EditableFlowSegment segment) {
		ValidationUtils.checkNull(segment);

		// The lookup uses whatever ID is already set on the incoming segment, so the ID has to be
		// set before this call.
		EditableFlowSegment existingSegment = flowSegmentMap.get(segment.getSegmentId());

		if (existingSegment != null) {
			if (mergeFlows ) {
				// The incoming segment's values are folded into the stored instance, and that
				// instance is what gets put back below, so the map entry and its position stay the
				// same.
				existingSegment.mergeFlowSegmentInto(segment, colorMappingType, flowColorMappingManager);
				// keep the same ID
				segment = existingSegment;
			}
			// un-merged flows may end up with the same segment ID, so increment the duplicate ID
			else {
				String segmentId = FlowSegmentUtilities.generateUnmergedSegmentId(segment);
				AtomicInteger atomicDuplicateId = this.segmentIdToDuplicateIdMap.get(segmentId);
				// Example: the first collision on a base ID creates a counter at 0 and leaves the
				// duplicate ID unchanged. The second collision raises the counter to 1, sets
				// duplicate ID 1 and regenerates the ID. The third collision gives 2, and so on.
				if (atomicDuplicateId == null) {
					atomicDuplicateId = new AtomicInteger();
					this.segmentIdToDuplicateIdMap.put(segmentId, atomicDuplicateId);
				} else {
					int duplicateId = atomicDuplicateId.incrementAndGet();
					segment.setDuplicateId(duplicateId);
					// regenerate the segment ID in order to include the duplicate ID
					segmentId = FlowSegmentUtilities.generateUnmergedSegmentId(segment);
				}
				// If the resulting ID still matches a stored key, the put below replaces that
				// entry.
				segment.setSegmentId(segmentId);
			}
		}

		flowSegmentMap.put(segment.getSegmentId(), segment);

		// A merged segment is indexed again under all of its related flow IDs, including ones it
		// already had, which overwrites those entries with the same instance.
		for (UUID relatedFlowId : segment.getRelatedFlowIds()) {
			Map<String, EditableFlowSegment> flowIdMap = relatedFlowIdToSegmentListMap.get(relatedFlowId);

			if (flowIdMap == null) {
				flowIdMap = new HashMap<String, EditableFlowSegment>();
				relatedFlowIdToSegmentListMap.put(relatedFlowId, flowIdMap);
			}
			flowIdMap.put(segment.getSegmentId(), segment);
		}
	}

	protected abstract String generateSegmentId(EditableFlowSegment segment);
	
	protected abstract UUID getFlowId(NetFlowEntry deviceFlow);

	protected abstract List<EditableFlowSegment> createFlowSegments(InterfaceInfoMap selectedInterfacesMap,
																	Map<String, InterfaceInfo> selectedConversationInterfacesMap,
																	boolean isForward,
																	NetFlowEntry netFlowEntry);

	public abstract List<FlowSegment> getSegments();
	
	public abstract Map<UUID, List<FlowSegment>> getRelatedSegmentsMap();

}
