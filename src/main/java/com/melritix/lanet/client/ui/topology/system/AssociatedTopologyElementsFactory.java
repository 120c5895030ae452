package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssociatedTopologyElementsFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	/**
	 * Vertex classes that end a chain. Matching uses getClass(), so a subclass of one of these is
	 * not treated as a chain end.
	 */
	private static final Set<Class<?>> definitiveVertexSet;

	static {
		Set<Class<?>> vertexClassSet = new HashSet<>();
		vertexClassSet.add(DeviceSerial.class);
		vertexClassSet.add(InterfaceId.class);
		vertexClassSet.add(CollapsedTopologyGroup.class);
		definitiveVertexSet = Collections.unmodifiableSet(vertexClassSet);
	}

	/**
	 * GNOS also causes subnets to be read, because merged cloud and chain exclusivity depend on
	 * them.
	 */
	public static enum ElementType {

		DEVICES, INTERFACES, SUBNETS, GNOS;
	}

	/**
	 * Static methods only.
	 */
	private AssociatedTopologyElementsFactory() {

		// Do nothing.
	}

	/**
	 * Fills the four output collections passed in. Subnets are read only when SUBNETS or GNOS is
	 * requested. A subnet is exclusive only when every interface on it belongs to a member device.
	 * If any interface belongs to another device, the member interfaces go to the non-exclusive
	 * map. Subnets with no member interface go to neither map. Map values are new sets holding
	 * only the member interfaces.
	 */
	private static void getAssociatedInterfacesAndSubnets(Set<ElementType> elementsToGet, SystemTopologyModel systemTopologyModel, Set<DeviceSerial> memberSerials, Set<InterfaceId> interfaces, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> groupSubnetsMap, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap) {

		// Get the device interfaces.
		for (DeviceSerial memberSerial : memberSerials) {
			Set<InterfaceId> deviceInterfaces = systemTopologyModel.getDeviceSelectedInterfaces(memberSerial);
			if ((deviceInterfaces != null) && !deviceInterfaces.isEmpty()) {
				interfaces.addAll(deviceInterfaces);
			}
		}

		// Get the subnets. Sort out which subnets are exclusively and which
		// are non-exclusively associated with the member devices.
		if (elementsToGet.contains(ElementType.SUBNETS) || elementsToGet.contains(ElementType.GNOS)) {
			// allSubnetsMap keeps the model's own interface sets for every subnet; later steps use
			// it to tell whether a subnet is in use by anyone.
			allSubnetsMap.putAll(systemTopologyModel.getSubnetToInterfaceBandwidthsMap());

			for (Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : allSubnetsMap.entrySet()) {
				Set<InterfaceIdBandwidthWrapper> subnetInterfaces = entry.getValue();
				if (!subnetInterfaces.isEmpty()) {
					Set<InterfaceIdBandwidthWrapper> groupInterfaces = new LinkedHashSet<>(subnetInterfaces.size());

					boolean hasNonAssociatedDevices = false;
					for (InterfaceIdBandwidthWrapper subnetInterface : subnetInterfaces) {
						DeviceSerial deviceSerial = subnetInterface.getInterfaceId().getDeviceSerial();
						if (memberSerials.contains(deviceSerial)) {
							groupInterfaces.add(subnetInterface);
						} else {
							hasNonAssociatedDevices = true;
						}
					}

					if (!groupInterfaces.isEmpty()) {
						Ipv4Subnet subnet = entry.getKey();
						if (hasNonAssociatedDevices) {
							nonExclusiveSubnetsMap.put(subnet, groupInterfaces);
						} else {
							groupSubnetsMap.put(subnet, groupInterfaces);
						}
					}
				}
			}
		}
	}

	/**
	 * True when any subnet has at least one interface in allSubnetsMap; an empty subnet set gives
	 * false.
	 */
	private static boolean areSubnetsInUse(Set<Ipv4Subnet> subnets, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap) {

		for (Ipv4Subnet subnet : subnets) {
			Set<InterfaceIdBandwidthWrapper> associatedInterfaces = allSubnetsMap.get(subnet);
			if ((associatedInterfaces != null) && !associatedInterfaces.isEmpty()) {
				// The subnet has associated interfaces.
				return true;
			}
		}

		return false;
	}

	/**
	 * Clouds with no subnets, or with no subnet in either group subnet set, are put in neither
	 * output set. Example: a cloud with subnets A and B, where A is exclusive and B has no
	 * interfaces in allSubnetsMap, is exclusive. If B has interfaces of any device, the cloud is
	 * non-exclusive.
	 */
	private static void getAssociatedMergedCloudGnos(Set<GenericNetworkObject> mergedCloudGnos, Set<Ipv4Subnet> exclusiveSubnets, Set<Ipv4Subnet> nonExclusiveSubnets, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap, Set<GenericNetworkObjectId> exclusiveMergedCloudGnos, Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos) {

		for (GenericNetworkObject mergedCloudGno : mergedCloudGnos) {
			Set<Ipv4Subnet> mergedCloudSubnets = mergedCloudGno.getSubnets();
			if (!mergedCloudSubnets.isEmpty()) {
				if (exclusiveSubnets.containsAll(mergedCloudSubnets)) {
					// All the merged cloud subnets are exclusive associated
					// with the group.
					exclusiveMergedCloudGnos.add(mergedCloudGno.getId());
				} else {
					// Some of the merged cloud subnets are exclusively
					// associated with the group. If the non-exclusively
					// associated merged cloud subnets which are and aren't also
					// exclusively associated with the group are not also in use
					// by another group; then the merged cloud is still
					// exclusive to the group.

					boolean mergedCloudContainsExclusiveSubnets = CollectionUtils.setIntersects(mergedCloudSubnets, exclusiveSubnets);
					if (mergedCloudContainsExclusiveSubnets) {
						// Not empty here, because containsAll failed above.
						Set<Ipv4Subnet> otherSubnets = CollectionUtils.setDifference(mergedCloudSubnets, exclusiveSubnets);
						if (!(areSubnetsInUse(otherSubnets, allSubnetsMap))) {
							// None of the other subnets are in use.
							exclusiveMergedCloudGnos.add(mergedCloudGno.getId());
							continue;
						}
					}

					// Depending upon whether or not any of the exclusive
					// subnets were reconciled above, some of the non-exclusive
					// merged cloud subnets may also be exclusive. Any subnets
					// which are exclusive at this point are in use by another
					// group.
					boolean mergedCloudContainsNonExclusiveSubnets = CollectionUtils.setIntersects(mergedCloudSubnets, nonExclusiveSubnets);

					if (mergedCloudContainsExclusiveSubnets || mergedCloudContainsNonExclusiveSubnets) {
						// The merged cloud is still non-exclusive after being
						// reconciled with subnets from other groups.
						nonExclusiveMergedCloudGnos.add(mergedCloudGno.getId());
					}
				}
			}
		}
	}

	/**
	 * Only edges whose two ends are both GNO ids can move, and only when both GNO sets are
	 * non-empty.
	 */
	private static void adjustUserDefinedEdgesForGnoExclusivityChanges(Set<GenericNetworkObjectId> exclusiveGnos, Set<GenericNetworkObjectId> exclusiveMergedCloudGnos, Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges, Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges) {

		// If a node has switched exclusivity, transfer any exclusive edges
		// which contain the node to the non-exclusive user-defined edge set.
		if (!(exclusiveGnos.isEmpty()) && !(exclusiveMergedCloudGnos.isEmpty())) {
			// Removal goes through the iterator so the set can be changed while it is walked.
			Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = exclusiveUserDefinedEdges.iterator();

			while (iterator.hasNext()) {
				EdgeSpec<Object, UserDefinedEdge> exclusiveUserDefinedEdge = iterator.next();

				Object vertex1 = exclusiveUserDefinedEdge.getFromVertex();
				Object vertex2 = exclusiveUserDefinedEdge.getToVertex();
				if ((vertex1 instanceof GenericNetworkObjectId) && (vertex2 instanceof GenericNetworkObjectId)) {
					if ((!(exclusiveGnos.contains(vertex1)) && !(exclusiveMergedCloudGnos.contains(vertex1))) || (!(exclusiveGnos.contains(vertex2)) && !(exclusiveMergedCloudGnos.contains(vertex2)))) {
						// One of the vertices is non-exclusive. Therefore the
						// edge is non-exclusive.
						iterator.remove();
						nonExclusiveUserDefinedEdges.add(exclusiveUserDefinedEdge);
					}
				}
			}
		}
	}

	/**
	 * The exclusive GNO set is narrowed in the first and third steps. An id moved by the first
	 * step is no longer in that set, so the third step cannot move it again. The edge adjustment
	 * must run last, after every GNO is in its final set.
	 */
	private static void reconcileExclusiveAndNonExclusiveGnos(Set<GenericNetworkObjectId> allExclusiveMergedCloudGnos, Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos, Set<GenericNetworkObjectId> exclusiveGnos, Set<GenericNetworkObjectId> nonExclusiveGnos, Set<GenericNetworkObjectId> exclusiveMergedCloudGnos, Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos, Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges, Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges) {

		// Ensure that all the allExclusiveMergedCloudGnos nodes are in
		// exclusiveMergedCloudGnos.
		Set<GenericNetworkObjectId> matchingGnos = CollectionUtils.setIntersection(exclusiveGnos, allExclusiveMergedCloudGnos);
		exclusiveGnos.removeAll(matchingGnos);
		exclusiveMergedCloudGnos.addAll(matchingGnos);

		// Ensure that all the non-exclusiveGnos ∩ allExclusiveMergedCloudGnos
		// nodes are in the nonExclusiveMergedCloudGnos.
		matchingGnos = CollectionUtils.setIntersection(nonExclusiveGnos, allExclusiveMergedCloudGnos);
		nonExclusiveGnos.removeAll(matchingGnos);
		nonExclusiveMergedCloudGnos.addAll(matchingGnos);

		// Ensure that all the exclusiveGnos ∩ allNonExclusiveMergedCloudGnos
		// nodes are in the nonExclusiveMergedCloudGnos.
		matchingGnos = CollectionUtils.setIntersection(exclusiveGnos, allNonExclusiveMergedCloudGnos);
		exclusiveGnos.removeAll(matchingGnos);
		nonExclusiveMergedCloudGnos.addAll(matchingGnos);

		// Ensure that all nodes in any non-exclusiveGnos ∩
		// allNonExclusiveMergedCloudGnos set are in the
		// nonExclusiveMergedCloudGnos set.
		matchingGnos = CollectionUtils.setIntersection(nonExclusiveGnos, allNonExclusiveMergedCloudGnos);
		nonExclusiveGnos.removeAll(matchingGnos);
		nonExclusiveMergedCloudGnos.addAll(matchingGnos);

		// If a node has switched exclusivity, transfer any exclusive edges
		// which contain the node to the non-exclusive user-defined edge set.
		adjustUserDefinedEdgesForGnoExclusivityChanges(exclusiveGnos, exclusiveMergedCloudGnos, exclusiveUserDefinedEdges, nonExclusiveUserDefinedEdges);
	}

	/**
	 * A subnet's owner is the device's group id when the device has a group, else the device
	 * serial. Two devices in one group therefore count as one owner. A merged cloud with more than
	 * one owner across its subnets is non-exclusive, and its subnets move out of
	 * exclusiveSubnetsMap. That map is the caller's groupSubnetsMap whenever SUBNETS or GNOS was
	 * requested. A cloud whose subnets have no interfaces has zero owners and counts as exclusive.
	 */
	private static void getAllNonExclusiveMergedCloudGnosAndAdjustExclusiveSubnets(Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap, SystemTopologyModel systemTopologyModel, Set<GenericNetworkObjectId> allExclusiveMergedCloudGnos, Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos) {

		// Get all the subnet and associations for every group, device
		// and interface of the system topology.
		Map<Ipv4Subnet, Set<Object>> subnetAssociationMap = new LinkedHashMap<>();
		for (Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : allSubnetsMap.entrySet()) {
			Ipv4Subnet subnet = entry.getKey();
			Set<InterfaceIdBandwidthWrapper> associatedInterfaces = entry.getValue();
			if (!associatedInterfaces.isEmpty()) {
				Set<Object> associations = subnetAssociationMap.get(subnet);
				if (associations == null) {
					associations = new LinkedHashSet<>();
					subnetAssociationMap.put(subnet, associations);
				}

				for (InterfaceIdBandwidthWrapper associatedInterface : associatedInterfaces) {
					DeviceSerial deviceSerial = associatedInterface.getInterfaceId().getDeviceSerial();
					if (systemTopologyModel.hasGroup(deviceSerial)) {
						associations.add(systemTopologyModel.getAssociatedGroupId(deviceSerial));
					} else {
						associations.add(deviceSerial);
					}
				}
			}
		}

		// Examine the association of the merged cloud subnets. If the merged
		// cloud has more than one device or group association, then the merged
		// cloud is non-exclusive otherwise the merged cloud is exclusive.
		Set<GenericNetworkObject> allGnos = systemTopologyModel.getAllGenericNetworkObjects();
		for (GenericNetworkObject gno : allGnos) {
			if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
				GenericNetworkObjectId mergedCloudGnoId = gno.getId();

				Set<Object> mergedCloudAssociations = new HashSet<>();
				Set<Ipv4Subnet> mergedCloudSubnets = gno.getSubnets();
				for (Ipv4Subnet mergedCloudSubnet : mergedCloudSubnets) {
					Set<Object> subnetAssociations = subnetAssociationMap.get(mergedCloudSubnet);
					if (subnetAssociations != null) {
						mergedCloudAssociations.addAll(subnetAssociations);
						// One subnet already shared by two owners settles the cloud as
						// non-exclusive, so the other subnets need not be read.
						if (subnetAssociations.size() > 1) {
							break;
						}
					}
				}

				if (mergedCloudAssociations.size() > 1) {
					allNonExclusiveMergedCloudGnos.add(mergedCloudGnoId);

					// Remove all the merged cloud subnets from the
					// exclusiveSubnetsMap and add them to the
					// nonExclusiveSubnetsMap.
					for (Ipv4Subnet mergedCloudSubnet : mergedCloudSubnets) {
						Set<InterfaceIdBandwidthWrapper> associatedInterfaces = exclusiveSubnetsMap.remove(mergedCloudSubnet);
						if (associatedInterfaces != null) {
							nonExclusiveSubnetsMap.put(mergedCloudSubnet, associatedInterfaces);
						}
					}
				} else {
					allExclusiveMergedCloudGnos.add(mergedCloudGnoId);
				}
			}
		}
	}

	/**
	 * Each edge is indexed under both endpoints, so both entries hold the same edge until chain
	 * extraction removes it. Linked collections keep traversal order and so the chain order
	 * repeatable.
	 */
	private static Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> getVertexToUserDefinedEdgesMap(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs) {

		ValidationUtils.checkNull(userDefinedEdgeSpecs);

		Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgesMap = new LinkedHashMap<>();
		for (EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec : userDefinedEdgeSpecs) {
			Object vertex1 = userDefinedEdgeSpec.getFromVertex();
			Object vertex2 = userDefinedEdgeSpec.getToVertex();

			Set<EdgeSpec<Object, UserDefinedEdge>> mappedUserDefinedEdgeSpecs = vertexToUserDefinedEdgesMap.get(vertex1);
			if (mappedUserDefinedEdgeSpecs == null) {
				mappedUserDefinedEdgeSpecs = new LinkedHashSet<>();
				vertexToUserDefinedEdgesMap.put(vertex1, mappedUserDefinedEdgeSpecs);
			}
			mappedUserDefinedEdgeSpecs.add(userDefinedEdgeSpec);

			mappedUserDefinedEdgeSpecs = vertexToUserDefinedEdgesMap.get(vertex2);
			if (mappedUserDefinedEdgeSpecs == null) {
				mappedUserDefinedEdgeSpecs = new LinkedHashSet<>();
				vertexToUserDefinedEdgesMap.put(vertex2, mappedUserDefinedEdgeSpecs);
			}
			mappedUserDefinedEdgeSpecs.add(userDefinedEdgeSpec);
		}

		return vertexToUserDefinedEdgesMap;
	}

	/**
	 * Recursive walk that consumes edges from the shared vertex map as it goes, so no edge joins
	 * two chains. It stops at a vertex whose class is in definitiveVertexSet, or at a subnet of a
	 * non-exclusive merged cloud. That vertex's other edges stay in the map and start their own
	 * chains later. Recursion depth grows with chain length.
	 */
	private static void getChainedEdges(Object startingVertex, Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgesMap, Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos, Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudsMap, List<EdgeSpec<Object, UserDefinedEdge>> chainedEdges) {

		// If the starting vertex is a subnet of a non-exclusive merged cloud,
		// then don't look for chained edges.
		boolean isNonExclusiveMergedCloudVertex = false;
		if ((startingVertex instanceof Ipv4Subnet) && subnetToMergedCloudsMap.containsKey(startingVertex)) {
			Ipv4Subnet subnet = (Ipv4Subnet) startingVertex;
			Set<GenericNetworkObjectId> associatedMergedCloudIds = subnetToMergedCloudsMap.get(subnet);
			isNonExclusiveMergedCloudVertex = CollectionUtils.setIntersects(allNonExclusiveMergedCloudGnos, associatedMergedCloudIds);
		}

		// Get all the chained edges starting from the previous vertex.
		if (!(definitiveVertexSet.contains(startingVertex.getClass())) && !isNonExclusiveMergedCloudVertex) {
			// The startingVertex is not an item which must end a chain or a
			// non-exclusive merged cloud. Therefore continue adding edges to
			// the chain that is associated with the startingVertex.
			Set<EdgeSpec<Object, UserDefinedEdge>> startingVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(startingVertex);
			if (startingVertexEdgeSpecs != null) {
				while (!(startingVertexEdgeSpecs.isEmpty())) {
					Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = startingVertexEdgeSpecs.iterator();
					EdgeSpec<Object, UserDefinedEdge> startingVertexEdgeSpec = iterator.next();
					iterator.remove();

					// Get all the edges, if any, from the starting vertex edge
					// spec entry so that it can be removed from the map.
					Object fromVertex = startingVertexEdgeSpec.getFromVertex();
					Object toVertex = startingVertexEdgeSpec.getToVertex();
					Object nextVertex = fromVertex.equals(startingVertex) ? toVertex : fromVertex;
					Set<EdgeSpec<Object, UserDefinedEdge>> nextVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(nextVertex);

					// Extract all the edges which run parallel between the
					// starting vertex and the next vertex.
					extractAllSimilarEdges(startingVertex, nextVertex, startingVertexEdgeSpecs, nextVertexEdgeSpecs, chainedEdges);

					if (nextVertexEdgeSpecs.isEmpty()) {
						vertexToUserDefinedEdgesMap.remove(nextVertex);
					}

					getChainedEdges(nextVertex, vertexToUserDefinedEdgesMap, allNonExclusiveMergedCloudGnos, subnetToMergedCloudsMap, chainedEdges);
				}

				// Drop the vertex only after its loop has emptied its edge set; a cycle can lead
				// the recursion back to a vertex whose entry is still in use.
				vertexToUserDefinedEdgesMap.remove(startingVertex);
			}
		}
	}

	private static Set<Object> getUserDefinedChainVertices(List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeChain) {

		Set<Object> vertices = new LinkedHashSet<>();
		for (EdgeSpec<Object, UserDefinedEdge> chainedEdgeSpec : userDefinedEdgeChain) {
			vertices.add(chainedEdgeSpec.getFromVertex());
			vertices.add(chainedEdgeSpec.getToVertex());
		}

		return vertices;
	}

	/**
	 * Removes the matched edges from the collection it is given, so it must only get a private
	 * copy. Parallel edges between the same two vertices each become a separate chain.
	 */
	private static List<List<EdgeSpec<Object, UserDefinedEdge>>> extractUnambiguousChains(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs) {

		ValidationUtils.checkNull(userDefinedEdgeSpecs);

		List<List<EdgeSpec<Object, UserDefinedEdge>>> unambiguousChains = new ArrayList<>();
		Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = userDefinedEdgeSpecs.iterator();
		while (iterator.hasNext()) {
			EdgeSpec<Object, UserDefinedEdge> edgeSpec = iterator.next();
			Object fromVertex = edgeSpec.getFromVertex();
			Object toVertex = edgeSpec.getToVertex();

			if (definitiveVertexSet.contains(fromVertex.getClass()) && definitiveVertexSet.contains(toVertex.getClass())) {
				iterator.remove();
				unambiguousChains.add(Collections.singletonList(edgeSpec));
			}
		}

		return unambiguousChains;
	}

	/**
	 * Every edge joining the two vertices, in either direction, is removed from both edge sets.
	 * Each match found in either set is appended to edgeSpecs. When the vertices are equal, both
	 * sets may be the same object.
	 */
	private static void extractAllSimilarEdges(Object vertex1, Object vertex2, Set<EdgeSpec<Object, UserDefinedEdge>> vertex1EdgeSpecs, Set<EdgeSpec<Object, UserDefinedEdge>> vertex2EdgeSpecs, List<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {

		Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = vertex1EdgeSpecs.iterator();
		while (iterator.hasNext()) {
			EdgeSpec<Object, UserDefinedEdge> vertexEdgeSpec = iterator.next();
			Object fromVertex = vertexEdgeSpec.getFromVertex();
			Object toVertex = vertexEdgeSpec.getToVertex();
			if ((vertex1.equals(fromVertex) && vertex2.equals(toVertex)) || (vertex1.equals(toVertex) && vertex2.equals(fromVertex))) {
				edgeSpecs.add(vertexEdgeSpec);
				iterator.remove();
			}
		}

		iterator = vertex2EdgeSpecs.iterator();
		while (iterator.hasNext()) {
			EdgeSpec<Object, UserDefinedEdge> vertexEdgeSpec = iterator.next();
			Object fromVertex = vertexEdgeSpec.getFromVertex();
			Object toVertex = vertexEdgeSpec.getToVertex();
			if ((vertex1.equals(fromVertex) && vertex2.equals(toVertex)) || (vertex1.equals(toVertex) && vertex2.equals(fromVertex))) {
				edgeSpecs.add(vertexEdgeSpec);
				iterator.remove();
			}
		}
	}

	/**
	 * Edges whose two ends both have a definitive class each become their own one-edge chain. The
	 * rest are walked from starting vertices: definitive vertices, subnets and merged cloud ids.
	 * Edges reachable from none of these are not returned. Empty input gives an immutable empty
	 * list; otherwise the list is a new ArrayList.
	 */
	public static List<List<EdgeSpec<Object, UserDefinedEdge>>> getUserDefinedEdgeChains(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs, Collection<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos, Collection<GenericNetworkObjectId> allMergedCloudGnos, Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudsMap) {

		ValidationUtils.checkNull(userDefinedEdgeSpecs);
		ValidationUtils.checkNull(allNonExclusiveMergedCloudGnos);
		ValidationUtils.checkNull(allMergedCloudGnos);
		ValidationUtils.checkNull(subnetToMergedCloudsMap);

		if (!userDefinedEdgeSpecs.isEmpty()) {
			Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnosSet = new HashSet<>(allNonExclusiveMergedCloudGnos);
			Set<GenericNetworkObjectId> allMergedCloudGnoIdsSet = new HashSet<>(allMergedCloudGnos);

			// Make a copy of the set of user-defined edges.
			Set<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecsCopy = new LinkedHashSet<>(userDefinedEdgeSpecs);

			// A copy of the inputted edges is being used because the edges will
			// be consumed in order to determine the chains. Also the method is
			// public; therefore a private copy must be made to ensure that the
			// source set isn't modified.
			List<List<EdgeSpec<Object, UserDefinedEdge>>> userDefinedEdgeChains = extractUnambiguousChains(userDefinedEdgeSpecsCopy);

			// Create a map of the vertices to their respective edges from the
			// user-defined edges.
			Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgesMap = getVertexToUserDefinedEdgesMap(userDefinedEdgeSpecsCopy);

			// Get all the definitive vertices (i.e. groups and devices) from
			// the user-defined edge vertex map. Since merged clouds might not
			// be part of a chain (they could be standalone edges), get all the
			// merged clouds which are in the user-defined edges set also.
			Set<Object> definitiveVertices = new LinkedHashSet<>();
			for (Object vertex : vertexToUserDefinedEdgesMap.keySet()) {
				boolean isNonExclusiveMergedCloudVertex = false;
				if ((vertex instanceof Ipv4Subnet) && subnetToMergedCloudsMap.containsKey(vertex)) {
					Ipv4Subnet subnet = (Ipv4Subnet) vertex;
					Set<GenericNetworkObjectId> associatedMergedCloudIds = subnetToMergedCloudsMap.get(subnet);
					isNonExclusiveMergedCloudVertex = CollectionUtils.setIntersects(allNonExclusiveMergedCloudGnosSet, associatedMergedCloudIds);
				}

				if (definitiveVertexSet.contains(vertex.getClass()) || isNonExclusiveMergedCloudVertex) {
					definitiveVertices.add(vertex);
				}
			}

			// Every subnet and merged cloud is also a start, since such edges may hang alone
			// without a definitive vertex.
			for (Object vertex : vertexToUserDefinedEdgesMap.keySet()) {
				if ((vertex instanceof Ipv4Subnet) || ((vertex instanceof GenericNetworkObjectId) && allMergedCloudGnoIdsSet.contains(vertex))) {
					// The vertex is a subnet or a merged cloud.
					definitiveVertices.add(vertex);
				}
			}

			// Process any remaining vertices in the map which are part of one
			// or more chains which contain a vertex which must end a chain
			// and/or part of an edge that is vertex connecting two vertices
			// which must end a chain.
			while (!definitiveVertices.isEmpty()) {
				Iterator<Object> definitiveVerticesIterator = definitiveVertices.iterator();
				Object startingVertex = definitiveVerticesIterator.next();

				// Skip starts whose edges were already used up by earlier chains. If none is left,
				// the last one reached fails the check below and is removed there.
				while (!(vertexToUserDefinedEdgesMap.containsKey(startingVertex)) && definitiveVerticesIterator.hasNext()) {
					definitiveVerticesIterator.remove();
					startingVertex = definitiveVerticesIterator.next();
				}

				if (vertexToUserDefinedEdgesMap.containsKey(startingVertex)) {
					Set<EdgeSpec<Object, UserDefinedEdge>> startingVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(startingVertex);

					// Each edge still on the starting vertex begins a separate chain, so a vertex
					// with three unused edges yields three chains.
					while (!(startingVertexEdgeSpecs.isEmpty())) {
						// Extract all the edges connected by the starting
						// vertex.
						Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = startingVertexEdgeSpecs.iterator();
						List<EdgeSpec<Object, UserDefinedEdge>> vertexChainedEdgeSpecs = new ArrayList<>();

						EdgeSpec<Object, UserDefinedEdge> startingVertexEdgeSpec = iterator.next();
						iterator.remove();

						// Get all the edges, if any, from the starting vertex
						// edge spec entry so that it can be removed from the
						// map.
						Object fromVertex = startingVertexEdgeSpec.getFromVertex();
						Object toVertex = startingVertexEdgeSpec.getToVertex();
						Object nextVertex = fromVertex.equals(startingVertex) ? toVertex : fromVertex;
						Set<EdgeSpec<Object, UserDefinedEdge>> nextVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(nextVertex);

						// Extract all the edges which run parallel between the
						// starting vertex and the next vertex.
						extractAllSimilarEdges(startingVertex, nextVertex, startingVertexEdgeSpecs, nextVertexEdgeSpecs, vertexChainedEdgeSpecs);

						// The next vertex may already be gone from the map, hence the null check
						// before removing its emptied entry.
						if ((nextVertexEdgeSpecs != null) && nextVertexEdgeSpecs.isEmpty()) {
							vertexToUserDefinedEdgesMap.remove(nextVertex);
						}

						getChainedEdges(nextVertex, vertexToUserDefinedEdgesMap, allNonExclusiveMergedCloudGnosSet, subnetToMergedCloudsMap, vertexChainedEdgeSpecs);
						userDefinedEdgeChains.add(vertexChainedEdgeSpecs);
					}

					vertexToUserDefinedEdgesMap.remove(startingVertex);
				} else {
					definitiveVerticesIterator.remove();
				}
			}

			return userDefinedEdgeChains;
		}

		return Collections.emptyList();
	}

	/**
	 * A chain is exclusive only when every vertex that is not a plain GNO id is a member device,
	 * member interface, exclusive subnet or exclusive merged cloud. It also must touch no
	 * non-exclusive merged cloud and have at least one such vertex; a chain of plain GNOs alone is
	 * never exclusive. A GNO can land in both the exclusive and non-exclusive sets when it sits on
	 * chains of both kinds.
	 */
	private static void getExclusiveAndNonExclusiveGnosAndUserDefinedEdges(List<List<EdgeSpec<Object, UserDefinedEdge>>> userDefinedEdgeChains, Set<GenericNetworkObjectId> allGnoIds, Set<DeviceSerial> memberSerials, Set<InterfaceId> interfaces, Set<Ipv4Subnet> exclusiveSubnets, Set<GenericNetworkObjectId> exclusiveMergedCloudGnos, Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos, Set<GenericNetworkObjectId> exclusiveGnos, Set<GenericNetworkObjectId> nonExclusiveGnos, Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges, Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges) {

		if (!userDefinedEdgeChains.isEmpty()) {
			// Only an initial capacity; duplicates across the four sets are merged by the set.
			int size = memberSerials.size() + interfaces.size() + exclusiveSubnets.size() + exclusiveMergedCloudGnos.size();
			Set<Object> exclusiveElements = new LinkedHashSet<>(size);
			exclusiveElements.addAll(memberSerials);
			exclusiveElements.addAll(interfaces);
			exclusiveElements.addAll(exclusiveSubnets);
			exclusiveElements.addAll(exclusiveMergedCloudGnos);

			// Merged cloud ids are taken out of the GNO id set so they stay among the checked
			// vertices and can make a chain non-exclusive.
			Set<Object> allGnoIds2 = new HashSet<>(allGnoIds);
			allGnoIds2.removeAll(exclusiveMergedCloudGnos);
			allGnoIds2.removeAll(nonExclusiveMergedCloudGnos);

			for (List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeChain : userDefinedEdgeChains) {
				// Get all the vertices in the chain. Remove any vertices which
				// are GNO identifiers since the GNO may not be exclusive.
				// Non-exclusive merged cloud GNOs should be present in the
				// vertices set.
				Set<Object> vertices = getUserDefinedChainVertices(userDefinedEdgeChain);
				Set<Object> nonGnoVertices = CollectionUtils.setDifference(vertices, allGnoIds2);

				// If any of the nonGnoVertices are non-exclusive merged clouds,
				// the chain is non-exclusive.
				boolean matchedNonExclusiveMergedCloudGnos = CollectionUtils.setIntersects(nonExclusiveMergedCloudGnos, nonGnoVertices);

				boolean isExclusive = exclusiveElements.containsAll(nonGnoVertices) && !matchedNonExclusiveMergedCloudGnos && !nonGnoVertices.isEmpty();
				if (isExclusive) {
					// The chain is exclusive.
					for (EdgeSpec<Object, UserDefinedEdge> chainedEdgeSpec : userDefinedEdgeChain) {
						Object vertex1 = chainedEdgeSpec.getFromVertex();
						Object vertex2 = chainedEdgeSpec.getToVertex();

						// Determine which vertex is the GNO so that it can be
						// added to the exclusiveGnos unless it is an exclusive
						// merged cloud. This is necessary because a generic
						// GNO cannot be determined until at least one of the
						// chains in which it appears is found to be exclusive.
						if (vertex1 instanceof GenericNetworkObjectId) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex1;
							if (!(exclusiveMergedCloudGnos.contains(gnoId))) {
								exclusiveGnos.add(gnoId);
							}
						}
						if (vertex2 instanceof GenericNetworkObjectId) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex2;
							if (!(exclusiveMergedCloudGnos.contains(gnoId))) {
								exclusiveGnos.add(gnoId);
							}
						}
					}
					exclusiveUserDefinedEdges.addAll(userDefinedEdgeChain);
				} else {
					// The chain is non-exclusive.
					for (EdgeSpec<Object, UserDefinedEdge> chainedEdgeSpec : userDefinedEdgeChain) {
						Object vertex1 = chainedEdgeSpec.getFromVertex();
						Object vertex2 = chainedEdgeSpec.getToVertex();

						// Determine which vertex is the GNO so that it can be
						// added to the non-exclusive sets. Non-exclusive
						// merged cloud GNOs will be present in the vertices
						// set.
						if ((vertex1 instanceof GenericNetworkObjectId) && exclusiveElements.contains(vertex2)) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex1;
							nonExclusiveGnos.add(gnoId);
							nonExclusiveUserDefinedEdges.add(chainedEdgeSpec);
						} else if (exclusiveElements.contains(vertex1) && (vertex2 instanceof GenericNetworkObjectId)) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex2;
							nonExclusiveGnos.add(gnoId);
							nonExclusiveUserDefinedEdges.add(chainedEdgeSpec);
						} else if (exclusiveElements.contains(vertex1) || exclusiveElements.contains(vertex2)) {
							nonExclusiveUserDefinedEdges.add(chainedEdgeSpec);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the shared empty instance when the group id is not in the model.
	 */
	public static AssociatedTopologyElements getGroupAssociatedTopologyElements(Set<ElementType> elementsToGet, GroupIdentifier groupId, SystemTopologyModel systemTopologyModel) {

		// The clock is read only when debug logging is on; otherwise the value is never used.
		long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

		ValidationUtils.checkNull(elementsToGet);
		ValidationUtils.checkNull(groupId);
		ValidationUtils.checkNull(systemTopologyModel);

		Group2 group = systemTopologyModel.getGroup(groupId);
		if (group != null) {
			final AssociatedTopologyElements groupAssociatedTopologyElements = getAssociatedTopologyElements(elementsToGet, group.getMembers(), systemTopologyModel);

			LOGGER.debug(() -> "Created group associated topology elements for " + group.getName() + " in " + timeIntervalFormat.format(System.currentTimeMillis() - debugStartTime));

			return groupAssociatedTopologyElements;
		}

		return AssociatedTopologyElements.getEmptyInstance();
	}

	/**
	 * Results for element types not requested stay null; the GNO and user-defined edge sets are
	 * always non-null. An empty request or no devices gives an instance with every field null.
	 */
	public static AssociatedTopologyElements getAssociatedTopologyElements(Set<ElementType> elementsToGet, Collection<DeviceSerial> deviceSerials, SystemTopologyModel systemTopologyModel) {

		ValidationUtils.checkNull(elementsToGet);
		ValidationUtils.checkNull(deviceSerials);
		ValidationUtils.checkNull(systemTopologyModel);

		if (elementsToGet.isEmpty() || deviceSerials.isEmpty()) {
			return new AssociatedTopologyElements(null, null, null, null, null, null, null, null, null, null);
		}

		// Declare the return element sets.
		Set<DeviceSerial> memberSerialsSet = null;
		Set<InterfaceId> interfacesSet = null;
		Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap = null;
		Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap = null;
		Set<GenericNetworkObjectId> exclusiveMergedCloudGnos = null;
		Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos = null;
		Set<GenericNetworkObjectId> exclusiveGnos = new LinkedHashSet<>();
		Set<GenericNetworkObjectId> nonExclusiveGnos = new LinkedHashSet<>();
		Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges = new LinkedHashSet<>();
		Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges = new LinkedHashSet<>();

		// Get only the member devices that exist in the system topology
		// model and not some stale devices no longer in it.
		Set<DeviceSerial> memberSerials = new LinkedHashSet<>(deviceSerials.size());
		for (DeviceSerial deviceSerial : deviceSerials) {
			if (systemTopologyModel.hasDevice(deviceSerial)) {
				memberSerials.add(deviceSerial);
			}
		}

		// Get the devices.
		if (elementsToGet.contains(ElementType.DEVICES)) {
			// Returned as is, not copied.
			memberSerialsSet = memberSerials;
		}

		if (elementsToGet.contains(ElementType.INTERFACES) || elementsToGet.contains(ElementType.SUBNETS) || elementsToGet.contains(ElementType.GNOS)) {
			// Both SUBNETS and GNOS require the interfaces; therefore the
			// interfaces should be gathered in case only the SUBNETS and GNOS
			// elements were requested.
			Set<InterfaceId> interfaces = new LinkedHashSet<>();
			Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> groupSubnetsMap = new LinkedHashMap<>();
			nonExclusiveSubnetsMap = new LinkedHashMap<>();
			Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap = new LinkedHashMap<>();
			getAssociatedInterfacesAndSubnets(elementsToGet, systemTopologyModel, memberSerials, interfaces, groupSubnetsMap, nonExclusiveSubnetsMap, allSubnetsMap);

			if (elementsToGet.contains(ElementType.INTERFACES)) {
				interfacesSet = interfaces;
			}

			if (elementsToGet.contains(ElementType.SUBNETS) || elementsToGet.contains(ElementType.GNOS)) {
				exclusiveSubnetsMap = groupSubnetsMap;
			} else {
				// Reached only when INTERFACES is requested alone; subnets were not read, so the
				// subnet maps stay empty.
				exclusiveSubnetsMap = new LinkedHashMap<>();
			}

			Set<GenericNetworkObject> mergedCloudGnos = systemTopologyModel.getMergedCloudGenericNetworkObjects();

			Set<GenericNetworkObjectId> allMergedCloudGnoIds = new HashSet<>(mergedCloudGnos.size());
			for (GenericNetworkObject mergedCloudGno : mergedCloudGnos) {
				GenericNetworkObjectId mergedCloudGnoId = mergedCloudGno.getId();
				allMergedCloudGnoIds.add(mergedCloudGnoId);
			}

			// Get only the exclusively and non-exclusively associated merged
			// clouds of the system topology.
			exclusiveMergedCloudGnos = new HashSet<>();
			nonExclusiveMergedCloudGnos = new HashSet<>();
			// This runs before the subnet adjustment below, so merged cloud exclusivity here is
			// judged on the subnet split taken straight from the interfaces.
			getAssociatedMergedCloudGnos(mergedCloudGnos, groupSubnetsMap.keySet(), nonExclusiveSubnetsMap.keySet(), allSubnetsMap, exclusiveMergedCloudGnos, nonExclusiveMergedCloudGnos);

			Set<GenericNetworkObjectId> allExclusiveMergedCloudGnos = new HashSet<>();
			Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos = new HashSet<>();
			getAllNonExclusiveMergedCloudGnosAndAdjustExclusiveSubnets(allSubnetsMap, exclusiveSubnetsMap, nonExclusiveSubnetsMap, systemTopologyModel, allExclusiveMergedCloudGnos, allNonExclusiveMergedCloudGnos);

			// Get all user-defined edge chains in the system.
			List<List<EdgeSpec<Object, UserDefinedEdge>>> userDefinedEdgeChains = systemTopologyModel.getUserDefinedEdgeChains(allNonExclusiveMergedCloudGnos, allMergedCloudGnoIds);

			// Determine which groups, devices, interfaces, subnets and GNOs are
			// exclusively and non-exclusively associated with the group.
			// User-defined edges are included in the broad set of exclusive
			// and non-exclusive sets of each of these group components.
			Set<GenericNetworkObjectId> allGnoIds = systemTopologyModel.getAllGenericNetworkObjectIds();
			// The non-exclusive merged cloud argument is the system-wide set, not the per-group
			// one, so a chain through any shared merged cloud is non-exclusive.
			getExclusiveAndNonExclusiveGnosAndUserDefinedEdges(userDefinedEdgeChains, allGnoIds, memberSerials, interfaces, exclusiveSubnetsMap.keySet(), exclusiveMergedCloudGnos, allNonExclusiveMergedCloudGnos, exclusiveGnos, nonExclusiveGnos, exclusiveUserDefinedEdges, nonExclusiveUserDefinedEdges);

			// A final pass at reconciling the exclusive and non-exclusive sets
			// must be made because by the time all the exclusive and non-
			// exclusive GNOs and user-defined edges were found in the
			// previous step, not all non-exclusive and exclusive merged clouds
			// were determined. Any changes found in this final reconciliation
			// pass will be reflected in the exclusive* and nonExclusive* set
			// parameters modified in this method.
			reconcileExclusiveAndNonExclusiveGnos(allExclusiveMergedCloudGnos, allNonExclusiveMergedCloudGnos, exclusiveGnos, nonExclusiveGnos, exclusiveMergedCloudGnos, nonExclusiveMergedCloudGnos, exclusiveUserDefinedEdges, nonExclusiveUserDefinedEdges);
		}

		AssociatedTopologyElements groupAssociatedTopologyElements = new AssociatedTopologyElements(memberSerialsSet, interfacesSet, exclusiveSubnetsMap, nonExclusiveSubnetsMap, exclusiveMergedCloudGnos, nonExclusiveMergedCloudGnos, exclusiveGnos, nonExclusiveGnos, exclusiveUserDefinedEdges, nonExclusiveUserDefinedEdges);

		return groupAssociatedTopologyElements;
	}

	public static CollapsedGroupsAssociatedTopologyElements getAllCollapsedGroupTopologyElements(Set<ElementType> elementsToGet, SystemTopologyModel systemTopologyModel) {

		return getAllCollapsedGroupTopologyElementsWithExclusions(elementsToGet, Collections.emptySet(), systemTopologyModel);
	}

	/**
	 * Excluded groups are left out of the map. A collapsed group missing from the model maps to
	 * the empty instance. An empty request gives a wrapper with a null map.
	 */
	public static CollapsedGroupsAssociatedTopologyElements getAllCollapsedGroupTopologyElementsWithExclusions(Set<ElementType> elementsToGet, Set<GroupIdentifier> groupsToExclude, SystemTopologyModel systemTopologyModel) {

		ValidationUtils.checkNull(elementsToGet);
		ValidationUtils.checkNull(systemTopologyModel);

		if (elementsToGet.isEmpty()) {
			return new CollapsedGroupsAssociatedTopologyElements(null);
		}

		// Get the associated topology elements of every collapsed group which
		// isn't excluded.
		Map<GroupIdentifier, AssociatedTopologyElements> groupIdToAssociatedElementsMap = new LinkedHashMap<>();

		Set<GroupIdentifier> collapsedGroupIds = systemTopologyModel.getCollapsedGroups();
		for (GroupIdentifier collapsedGroupId : collapsedGroupIds) {
			if (!(groupsToExclude.contains(collapsedGroupId))) {
				AssociatedTopologyElements groupElements = getGroupAssociatedTopologyElements(elementsToGet, collapsedGroupId, systemTopologyModel);
				groupIdToAssociatedElementsMap.put(collapsedGroupId, groupElements);
			}
		}

		final CollapsedGroupsAssociatedTopologyElements allCollapsedGroupElements = new CollapsedGroupsAssociatedTopologyElements(groupIdToAssociatedElementsMap);

		return allCollapsedGroupElements;
	}
}
