/*
 * Finds the topology elements tied to a set of device serials in a SystemTopologyModel: the
 * devices still present, their selected interfaces, and the subnets they sit on. Subnets are split
 * into exclusive ones, where every interface is on a member, and non-exclusive ones shared with
 * other devices. getAssociatedTopologyElements filters the serials and has
 * getAssociatedInterfacesAndSubnets fill containers it creates, so results flow back through
 * arguments rather than return values. getUserDefinedEdgeChains groups user-defined edges into
 * chains by walking a vertex-to-edges index that it consumes as it goes, stopping at vertices of
 * three fixed classes. Other helpers sort merged clouds, plain GNO ids and user-defined edges into
 * exclusive and non-exclusive sets, moving entries between output sets they are handed.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class acts as a factory to create a AssociatedTopologyElements object.
 */
public class AssociatedTopologyElementsFactory {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	/**
	 * Private constructor keeps callers from instantiating this holder of static methods.
	 */
	private AssociatedTopologyElementsFactory() {
		// do nothing
	}

	/**
	 * The element type.
	 */
	public enum ElementType {
		/**
		 * Device element type.
		 */
		DEVICES,

		/**
		 * Interface element type.
		 */
		INTERFACES,

		/**
		 * Subnet element type.
		 */
		SUBNETS
	}

	/**
	 * Re-checks each candidate exclusive subnet in groupSubnetsMap against allSubnetsMap. It
	 * gathers the device serials of every interface on the subnet and, if any serial is not a
	 * member, demotes the subnet to nonExclusiveSubnetsMap. Every key of groupSubnetsMap needs an
	 * entry in allSubnetsMap, because the interface loop walks that entry.
	 */
	private static void getExclusiveAndNonExclusiveSubnets(Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap, Set<DeviceSerial> memberSerials,
	                                                       Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> groupSubnetsMap,
	                                                       Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap) {
		// Explicit iterator, so a demoted subnet can be removed from groupSubnetsMap during the
		// walk without a ConcurrentModificationException.
		Iterator<Ipv4Subnet> iterator = groupSubnetsMap.keySet().iterator();
		while (iterator.hasNext()) {
			Ipv4Subnet subnet = iterator.next();

			/*
			 * Adjust the interfaces contained on a subnet, such that only interfaces that are associated to the member devices passed into this method remain.
			 */
			Set<InterfaceIdBandwidthWrapper> subnetIfs = allSubnetsMap.get(subnet);
			Set<DeviceSerial> deviceSerials = new HashSet<>();
			for (InterfaceIdBandwidthWrapper ifIdBwWrapper : subnetIfs) {
				DeviceSerial deviceSerial = ifIdBwWrapper.getInterfaceId().getDeviceSerial();
				deviceSerials.add(deviceSerial);
			}

			// Serials on the subnet that are not members. For example, interfaces on D1 and D2
			// with members {D1} give diff {D2}, so the subnet is shared.
			Set<DeviceSerial> diff = CollectionUtils.setDifference(deviceSerials, memberSerials);
			if (!diff.isEmpty()) {
				/*
				 * For non-exclusive subnets, the interfaces on the subnet that belong to non-member devices are cut out.
				 */
				Iterator<InterfaceIdBandwidthWrapper> ifIterator = subnetIfs.iterator();
				while (ifIterator.hasNext()) {
					InterfaceIdBandwidthWrapper ifIdBwWrapper = ifIterator.next();
					DeviceSerial ifDeviceSerial = ifIdBwWrapper.getInterfaceId().getDeviceSerial();

					if (!memberSerials.contains(ifDeviceSerial)) {
						ifIterator.remove();
					}
				}

				// The trimmed set itself is stored, not a copy, so both maps share it.
				nonExclusiveSubnetsMap.put(subnet, subnetIfs);
				iterator.remove();
			}
		}
	}

	/**
	 * Fills the caller-supplied containers. interfaces gets the selected interfaces of every
	 * member. When SUBNETS is requested, allSubnetsMap gets every subnet in the model, while
	 * groupSubnetsMap and nonExclusiveSubnetsMap get the subnets with at least one member
	 * interface, split by whether any interface belongs to another device.
	 */
	private static void getAssociatedInterfacesAndSubnets(Set<ElementType> elementsToGet,
	                                                      SystemTopologyModel systemTopologyModel,
	                                                      Set<DeviceSerial> memberSerials,
	                                                      Set<InterfaceId> interfaces,
	                                                      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> groupSubnetsMap,
	                                                      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap,
	                                                      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap) {

		for (DeviceSerial memberSerial : memberSerials) {
			// A null or empty result means the device has no selected interfaces and adds nothing.
			Set<InterfaceId> deviceInterfaces = systemTopologyModel.getDeviceSelectedInterfaces(memberSerial);
			if (deviceInterfaces != null && !deviceInterfaces.isEmpty()) {
				interfaces.addAll(deviceInterfaces);
			}
		}

		if (elementsToGet.contains(ElementType.SUBNETS)) {
			// allSubnetsMap is filled only here, so it stays empty unless SUBNETS is requested.
			allSubnetsMap.putAll(systemTopologyModel.getSubnetToInterfaceBandwidthsMap());
			for (Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : allSubnetsMap.entrySet()) {
				Set<InterfaceIdBandwidthWrapper> subnetInterfaces = entry.getValue();
				if (!subnetInterfaces.isEmpty()) {
					Set<DeviceSerial> nonAssociatedDevices = new HashSet<>();

					// A fresh set per subnet, so the model's interface sets are not modified; it
					// keeps only member interfaces in their original order.
					Set<InterfaceIdBandwidthWrapper> groupInterfaces = new LinkedHashSet<>(subnetInterfaces.size());
					for (InterfaceIdBandwidthWrapper subnetInterface : subnetInterfaces) {
						DeviceSerial deviceSerial = subnetInterface.getInterfaceId().getDeviceSerial();
						if (memberSerials.contains(deviceSerial)) {
							groupInterfaces.add(subnetInterface);
						} else {
							nonAssociatedDevices.add(deviceSerial);
						}
					}

					// Subnets with no member interface land in neither map. Example: S has
					// interfaces on D1 and D3 with members {D1, D2}; D3 is non-associated, so S
					// goes to nonExclusiveSubnetsMap with only D1's interface, and without D3 it
					// would go to groupSubnetsMap.
					if (!groupInterfaces.isEmpty()) {
						Ipv4Subnet subnet = entry.getKey();
						if (nonAssociatedDevices.isEmpty()) {
							groupSubnetsMap.put(subnet, groupInterfaces);
						} else {
							nonExclusiveSubnetsMap.put(subnet, groupInterfaces);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the config manager's generic network objects into an insertion-ordered set and strips
	 * each one whose type is not MERGED_CLOUDS. Removal acts on the new set, so the config's own
	 * collection keeps its contents.
	 */
	private static Set<GenericNetworkObject> getMergedCloudGnos(SdfConfigManager configManager) {
		Set<GenericNetworkObject> mergedCloudGnos = new LinkedHashSet<>(configManager.getGenericNetworkObjects());
		Iterator<GenericNetworkObject> iterator = mergedCloudGnos.iterator();
		while (iterator.hasNext()) {
			GenericNetworkObject gno = iterator.next();
			if (gno.getType() != GenericNetworkObjectType.MERGED_CLOUDS) {
				iterator.remove();
			}
		}

		return mergedCloudGnos;
	}

	/**
	 * True as soon as one subnet maps to a non-empty interface set. Subnets absent from the map or
	 * mapped to an empty set count as unused, and an empty subnets set gives false.
	 */
	private static boolean areSubnetsInUse(Set<Ipv4Subnet> subnets, Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap) {
		for (Ipv4Subnet subnet : subnets) {
			Set<InterfaceIdBandwidthWrapper> associatedInterfaces = allSubnetsMap.get(subnet);
			if (associatedInterfaces != null && !associatedInterfaces.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sorts each merged cloud that has subnets by those subnets. A cloud whose subnets are all
	 * exclusive is exclusive, and one mixing exclusive subnets with others is still exclusive when
	 * none of the others has interfaces in allSubnetsMap. Otherwise it is non-exclusive if it
	 * touches any exclusive or non-exclusive subnet; clouds touching neither, or with no subnets,
	 * are not recorded.
	 */
	private static void getAssociatedMergedCloudGnos(Set<GenericNetworkObject> mergedCloudGnos,
	                                                 Set<Ipv4Subnet> exclusiveSubnets,
	                                                 Set<Ipv4Subnet> nonExclusiveSubnets,
	                                                 Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap,
	                                                 Set<GenericNetworkObjectId> exclusiveMergedCloudGnos,
	                                                 Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos) {
		for (GenericNetworkObject mergedCloudGno : mergedCloudGnos) {
			Set<Ipv4Subnet> mergedCloudSubnets = mergedCloudGno.getSubnets();
			if (!mergedCloudSubnets.isEmpty()) {
				if (exclusiveSubnets.containsAll(mergedCloudSubnets)) {
					exclusiveMergedCloudGnos.add(mergedCloudGno.getId());
				} else {
					boolean mergedCloudContainsExclusiveSubnets = CollectionUtils.setIntersects(mergedCloudSubnets, exclusiveSubnets);
					if (mergedCloudContainsExclusiveSubnets) {
						// Example: cloud {S1, S2} with S1 exclusive gives otherSubnets {S2}. If S2
						// has no interfaces the cloud counts as exclusive, and the continue skips
						// the non-exclusive test.
						Set<Ipv4Subnet> otherSubnets = CollectionUtils.setDifference(mergedCloudSubnets, exclusiveSubnets);
						if (!areSubnetsInUse(otherSubnets, allSubnetsMap)) {
							exclusiveMergedCloudGnos.add(mergedCloudGno.getId());
							continue;
						}
					}

					boolean mergedCloudContainsNonExclusiveSubnets = CollectionUtils.setIntersects(mergedCloudSubnets, nonExclusiveSubnets);

					if (mergedCloudContainsExclusiveSubnets || mergedCloudContainsNonExclusiveSubnets) {
						nonExclusiveMergedCloudGnos.add(mergedCloudGno.getId());
					}
				}
			}
		}
	}

	/**
	 * Demotes each exclusive merged cloud id that also appears in nonExclusiveGnos, moving it to
	 * nonExclusiveMergedCloudGnos. Afterwards no id is both an exclusive merged cloud and a
	 * non-exclusive GNO.
	 */
	private static void adjustExclusiveAndNonExclusiveMergedCloudGnos(Set<GenericNetworkObjectId> nonExclusiveGnos,
	                                                                  Set<GenericNetworkObjectId> exclusiveMergedCloudGnos,
	                                                                  Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos) {
		Iterator<GenericNetworkObjectId> iterator = exclusiveMergedCloudGnos.iterator();
		while (iterator.hasNext()) {
			GenericNetworkObjectId exclusiveMergedCloudGnoId = iterator.next();
			if (nonExclusiveGnos.contains(exclusiveMergedCloudGnoId)) {
				iterator.remove();
				nonExclusiveMergedCloudGnos.add(exclusiveMergedCloudGnoId);
			}
		}
	}

	/**
	 * Runs only when both sets are non-empty. An exclusive edge between two GNO ids is moved to
	 * the non-exclusive edges unless each end is in exclusiveGnos or exclusiveMergedCloudGnos;
	 * edges with any other end are left alone.
	 */
	private static void adjustUserDefinedEdgesForGnoExclusivityChanges(Set<GenericNetworkObjectId> exclusiveGnos, Set<GenericNetworkObjectId> exclusiveMergedCloudGnos,
	                                                                   Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges, Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges) {
		if (!exclusiveGnos.isEmpty() && !exclusiveMergedCloudGnos.isEmpty()) {
			Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = exclusiveUserDefinedEdges.iterator();
			while (iterator.hasNext()) {
				EdgeSpec<Object, UserDefinedEdge> exclusiveUserDefinedEdge = iterator.next();
				Object vertex1 = exclusiveUserDefinedEdge.getFromVertex();
				Object vertex2 = exclusiveUserDefinedEdge.getToVertex();
				if (vertex1 instanceof GenericNetworkObjectId && vertex2 instanceof GenericNetworkObjectId) {
					// Example: edge G1–G2 with G1 in exclusiveGnos and G2 in neither set moves to
					// the non-exclusive edges.
					if ((!exclusiveGnos.contains((GenericNetworkObjectId) vertex1) && !exclusiveMergedCloudGnos.contains((GenericNetworkObjectId) vertex1))
							|| (!exclusiveGnos.contains((GenericNetworkObjectId) vertex2) && !exclusiveMergedCloudGnos.contains((GenericNetworkObjectId) vertex2))) {
						iterator.remove();
						nonExclusiveUserDefinedEdges.add(exclusiveUserDefinedEdge);
					}
				}
			}
		}
	}

	/**
	 * Moves merged-cloud ids out of the plain GNO sets into the merged-cloud sets. An id exclusive
	 * on both sides becomes an exclusive merged cloud. A non-exclusive merged cloud id, or a
	 * non-exclusive GNO that is an exclusive merged cloud, becomes a non-exclusive merged cloud.
	 * Exclusive edges are then re-checked, because an id leaving exclusiveGnos for the
	 * non-exclusive side leaves its edges with an end in no exclusive set.
	 */
	private static void reconcileExclusiveAndNonExclusiveGnos(Set<GenericNetworkObjectId> allExclusiveMergedCloudGnos, Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos,
	                                                          Set<GenericNetworkObjectId> exclusiveGnos, Set<GenericNetworkObjectId> nonExclusiveGnos,
	                                                          Set<GenericNetworkObjectId> exclusiveMergedCloudGnos, Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos,
	                                                          Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges, Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges) {

		// Example: exclusiveGnos {G1, G2} with allExclusiveMergedCloudGnos {G2}; G2 moves to
		// exclusiveMergedCloudGnos and G1 stays.
		Set<GenericNetworkObjectId> matchingGnos = CollectionUtils.setIntersection(exclusiveGnos, allExclusiveMergedCloudGnos);
		exclusiveGnos.removeAll(matchingGnos);
		exclusiveMergedCloudGnos.addAll(matchingGnos);

		// A non-exclusive GNO that is an exclusive merged cloud is recorded as non-exclusive, not
		// promoted.
		matchingGnos = CollectionUtils.setIntersection(nonExclusiveGnos, allExclusiveMergedCloudGnos);
		nonExclusiveGnos.removeAll(matchingGnos);
		nonExclusiveMergedCloudGnos.addAll(matchingGnos);

		// Runs after the first step, so ids already moved to exclusiveMergedCloudGnos are not
		// re-examined here.
		matchingGnos = CollectionUtils.setIntersection(exclusiveGnos, allNonExclusiveMergedCloudGnos);
		exclusiveGnos.removeAll(matchingGnos);
		nonExclusiveMergedCloudGnos.addAll(matchingGnos);

		matchingGnos = CollectionUtils.setIntersection(nonExclusiveGnos, allNonExclusiveMergedCloudGnos);
		nonExclusiveGnos.removeAll(matchingGnos);
		nonExclusiveMergedCloudGnos.addAll(matchingGnos);

		// Must follow the moves above, since it reads the updated exclusiveGnos and
		// exclusiveMergedCloudGnos.
		adjustUserDefinedEdgesForGnoExclusivityChanges(exclusiveGnos, exclusiveMergedCloudGnos, exclusiveUserDefinedEdges, nonExclusiveUserDefinedEdges);
	}

	/**
	 * Indexes each edge under both of its end vertices in insertion order, so an edge sits in two
	 * sets, or in one for a self-loop. The chain walk consumes these sets, taking an edge out of
	 * both ends when it is used.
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
	 * Depth-first walk from startingVertex that appends every edge it reaches to chainedEdges,
	 * taking edges out of vertexToUserDefinedEdgesMap as it goes. The walk stops at a terminal
	 * vertex: a class in definitiveVertexSet, or a subnet of a non-exclusive merged cloud. A chain
	 * therefore ends at such vertices but passes through, and branches at, any other vertex; a
	 * vertex with no entry left returns at once.
	 */
	private static void getChainedEdges(Object startingVertex, Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgesMap,
	                                    Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos, Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudsMap,
	                                    List<EdgeSpec<Object, UserDefinedEdge>> chainedEdges) {
		boolean isNonExclusiveMergedCloudVertex = false;

		// A subnet is terminal when any merged cloud it maps to is among the non-exclusive ones.
		if (startingVertex instanceof Ipv4Subnet && subnetToMergedCloudsMap.containsKey((Ipv4Subnet) startingVertex)) {
			Ipv4Subnet subnet = (Ipv4Subnet) startingVertex;
			Set<GenericNetworkObjectId> associatedMergedCloudIds = subnetToMergedCloudsMap.get(subnet);
			isNonExclusiveMergedCloudVertex = CollectionUtils.setIntersects(allNonExclusiveMergedCloudGnos, associatedMergedCloudIds);
		}

		if (!definitiveVertexSet.contains(startingVertex.getClass()) && !isNonExclusiveMergedCloudVertex) {
			Set<EdgeSpec<Object, UserDefinedEdge>> startingVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(startingVertex);
			if (startingVertexEdgeSpecs == null) {
				return;
			}

			// Takes a new iterator each pass, because the recursive call below can remove edges
			// from this same set.
			while (!startingVertexEdgeSpecs.isEmpty()) {
				Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = startingVertexEdgeSpecs.iterator();
				EdgeSpec<Object, UserDefinedEdge> startingVertexEdgeSpec = iterator.next();
				iterator.remove();

				Object fromVertex = startingVertexEdgeSpec.getFromVertex();
				Object toVertex = startingVertexEdgeSpec.getToVertex();

				// The other end of the edge; for a self-loop it is startingVertex itself.
				Object nextVertex = (fromVertex.equals(startingVertex)) ? toVertex : fromVertex;

				Set<EdgeSpec<Object, UserDefinedEdge>> nextVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(nextVertex);

				// Pulls in every parallel edge between the two vertices, including the one just
				// taken, which was removed only from startingVertex's set.
				extractAllSimilarEdges(startingVertex, nextVertex, startingVertexEdgeSpecs, nextVertexEdgeSpecs, chainedEdges);

				// An emptied set is dropped, so later lookups treat the vertex as exhausted.
				if (nextVertexEdgeSpecs.isEmpty()) {
					vertexToUserDefinedEdgesMap.remove(nextVertex);
				}

				getChainedEdges(nextVertex, vertexToUserDefinedEdgesMap, allNonExclusiveMergedCloudGnos, subnetToMergedCloudsMap, chainedEdges);
			}

			// Fully walked, so the vertex leaves the index and containsKey then reports it as
			// done.
			vertexToUserDefinedEdgesMap.remove(startingVertex);
		}
	}

	/**
	 * Collects both ends of every edge in the chain, once each, in first-seen order.
	 */
	private static Set<Object> getUserDefinedChainVertices(List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeChain) {
		Set<Object> vertices = new LinkedHashSet<>();

		for (EdgeSpec<Object, UserDefinedEdge> chainedEdgeSpec : userDefinedEdgeChain) {
			vertices.add(chainedEdgeSpec.getFromVertex());
			vertices.add(chainedEdgeSpec.getToVertex());
		}

		return vertices;
	}

	/**
	 * Classes whose instances are terminal vertices. An edge between two of them is a chain by
	 * itself, and a chain walk stops on reaching one. Membership is tested with getClass(), so an
	 * instance of a subclass does not match.
	 */
	private static final Set<Class<?>> definitiveVertexSet;
	static {
		Set<Class<?>> vertexClassSet = new HashSet<Class<?>>();
		vertexClassSet.add(DeviceSerial.class);
		vertexClassSet.add(InterfaceId.class);
		vertexClassSet.add(CollapsedTopologyGroup.class);
		definitiveVertexSet = Collections.unmodifiableSet(vertexClassSet);
	}

	/**
	 * Removes from the passed collection every edge whose two ends are both terminal classes and
	 * returns each as a one-edge chain; the rest stay in the collection for the chain walk.
	 * getUserDefinedEdgeChains passes its own copy, so the caller's edges are not altered.
	 */
	private static List<List<EdgeSpec<Object, UserDefinedEdge>>> extractUnambiguousChains(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs) {
		ValidationUtils.checkNull(userDefinedEdgeSpecs);
		List<List<EdgeSpec<Object, UserDefinedEdge>>> unambiguousChains = new ArrayList<List<EdgeSpec<Object, UserDefinedEdge>>>();

		for (Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = userDefinedEdgeSpecs.iterator(); iterator.hasNext();) {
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
	 * Returns edge1's from-vertex if it is either end of edge2; otherwise it returns edge1's
	 * to-vertex unchecked. The result is the shared vertex only when the two edges share one.
	 */
	private static Object getCommonVertex(EdgeSpec<Object, UserDefinedEdge> edge1, EdgeSpec<Object, UserDefinedEdge> edge2) {
		Object edge1FromVertex = edge1.getFromVertex();
		Object edge1ToVertex = edge1.getToVertex();

		Object edge2FromVertex = edge2.getFromVertex();
		Object edge2ToVertex = edge2.getToVertex();

		if (edge1FromVertex.equals(edge2FromVertex) || edge1FromVertex.equals(edge2ToVertex)) {
			return edge1FromVertex;
		} else {
			return edge1ToVertex;
		}
	}

	/**
	 * Moves every edge joining vertex1 and vertex2, in either direction, out of both vertices'
	 * edge sets and appends it to edgeSpecs, so parallel edges between the same pair end up in the
	 * same chain. Both sets must be non-null, because each is iterated directly.
	 */
	private static void extractAllSimilarEdges(Object vertex1, Object vertex2, Set<EdgeSpec<Object, UserDefinedEdge>> vertex1EdgeSpecs,
	                                           Set<EdgeSpec<Object, UserDefinedEdge>> vertex2EdgeSpecs, List<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {
		for (Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = vertex1EdgeSpecs.iterator(); iterator.hasNext();) {
			EdgeSpec<Object, UserDefinedEdge> vertexEdgeSpec = iterator.next();
			Object fromVertex = vertexEdgeSpec.getFromVertex();
			Object toVertex = vertexEdgeSpec.getToVertex();
			if ((vertex1.equals(fromVertex) && vertex2.equals(toVertex)) || (vertex1.equals(toVertex) && vertex2.equals(fromVertex))) {
				edgeSpecs.add(vertexEdgeSpec);
				iterator.remove();
			}
		}

		for (Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = vertex2EdgeSpecs.iterator(); iterator.hasNext();) {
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
	 * Splits user-defined edges into chains. Edges between two terminal-class vertices become
	 * one-edge chains first. The rest are indexed by vertex and walked from start vertices
	 * (terminal-class vertices, subnets and merged cloud ids), and each edge leaving a start
	 * begins a new chain that getChainedEdges extends up to terminal vertices. The caller's
	 * collections are copied, not changed, and an empty edge collection gives an immutable empty
	 * list.
	 */
	public static List<List<EdgeSpec<Object, UserDefinedEdge>>> getUserDefinedEdgeChains(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs,
	                                                                                     Collection<GenericNetworkObjectId> allNonExclusiveMergedCloudGnos,
	                                                                                     Collection<GenericNetworkObjectId> allMergedCloudGnos,
	                                                                                     Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudsMap) {
		ValidationUtils.checkNull(userDefinedEdgeSpecs);
		ValidationUtils.checkNull(allNonExclusiveMergedCloudGnos);
		ValidationUtils.checkNull(allMergedCloudGnos);
		ValidationUtils.checkNull(subnetToMergedCloudsMap);

		if (userDefinedEdgeSpecs.isEmpty()) {
			return Collections.emptyList();
		} else {
			Set<GenericNetworkObjectId> allNonExclusiveMergedCloudGnosSet = new HashSet<>(allNonExclusiveMergedCloudGnos);
			Set<GenericNetworkObjectId> allMergedCloudGnoIdsSet = new HashSet<>(allMergedCloudGnos);

			// Copy, so extractUnambiguousChains can remove edges without altering the caller's
			// collection.
			Set<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecsCopy = new LinkedHashSet<>(userDefinedEdgeSpecs);
			List<List<EdgeSpec<Object, UserDefinedEdge>>> userDefinedEdgeChains = extractUnambiguousChains(userDefinedEdgeSpecsCopy);

			// datastructures used to assist in finding chains using edges where the chain isn't obvious from a single edge
			Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgesMap = getVertexToUserDefinedEdgesMap(userDefinedEdgeSpecsCopy);
			Set<Object> definitiveVertices = new LinkedHashSet<>();

			// Marks terminal-class vertices and subnets of non-exclusive merged clouds as starts,
			// matching the stop test in getChainedEdges.
			for (Object vertex : vertexToUserDefinedEdgesMap.keySet()) {
				boolean isNonExclusiveMergedCloudVertex = false;

				if (vertex instanceof Ipv4Subnet && subnetToMergedCloudsMap.containsKey((Ipv4Subnet) vertex)) {
					Ipv4Subnet subnet = (Ipv4Subnet) vertex;
					Set<GenericNetworkObjectId> associatedMergedCloudIds = subnetToMergedCloudsMap.get(subnet);
					isNonExclusiveMergedCloudVertex = CollectionUtils.setIntersects(allNonExclusiveMergedCloudGnosSet, associatedMergedCloudIds);
				}

				if (definitiveVertexSet.contains(vertex.getClass()) || isNonExclusiveMergedCloudVertex) {
					definitiveVertices.add(vertex);
				}
			}

			// add-in subnet and merged cloud vertices as definitive vertices
			for (Object vertex : vertexToUserDefinedEdgesMap.keySet()) {
				// Every subnet and every merged cloud id becomes a start as well, so chains are
				// also begun from them.
				if (vertex instanceof Ipv4Subnet) {
					definitiveVertices.add(vertex);
				} else if (vertex instanceof GenericNetworkObjectId && allMergedCloudGnoIdsSet.contains(vertex)) {
					definitiveVertices.add(vertex);
				}
			}

			// Each pass takes the first start still in the index, and starts already consumed by
			// an earlier walk are dropped. Edges that no walk from a start reaches, such as a loop
			// among plain GNO ids, end up in no chain.
			while (!definitiveVertices.isEmpty()) {
				Iterator<Object> definitiveVerticesIterator = definitiveVertices.iterator();
				Object startingVertex = definitiveVerticesIterator.next();

				// Skips and discards leading starts whose edges were all taken by earlier walks;
				// the loop halts on the last start even if it is exhausted too.
				while (!vertexToUserDefinedEdgesMap.containsKey(startingVertex) && definitiveVerticesIterator.hasNext()) {
					definitiveVerticesIterator.remove();
					startingVertex = definitiveVerticesIterator.next();
				}

				// The last remaining start is either exhausted and discarded, or its edges are
				// walked. A walked start is removed from the index, so the next pass discards it
				// from definitiveVertices.
				if (!vertexToUserDefinedEdgesMap.containsKey(startingVertex)) {
					definitiveVerticesIterator.remove();
				} else {
					Set<EdgeSpec<Object, UserDefinedEdge>> startingVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(startingVertex);
					// Each edge still on the start begins its own chain. Example: D1–G1, G1–G2,
					// G2–D2 with devices Dn and plain GNO ids Gn. Starting at D1, the walk passes
					// G1 and G2, stops at D2 and yields the chain [D1–G1, G1–G2, G2–D2]; D2 is
					// then absent from the index and is skipped.
					while (!startingVertexEdgeSpecs.isEmpty()) {
						Iterator<EdgeSpec<Object, UserDefinedEdge>> iterator = startingVertexEdgeSpecs.iterator();

						List<EdgeSpec<Object, UserDefinedEdge>> vertexChainedEdgeSpecs = new ArrayList<>();

						EdgeSpec<Object, UserDefinedEdge> startingVertexEdgeSpec = iterator.next();
						iterator.remove();

						Object fromVertex = startingVertexEdgeSpec.getFromVertex();
						Object toVertex = startingVertexEdgeSpec.getToVertex();
						Object nextVertex = (fromVertex.equals(startingVertex)) ? toVertex : fromVertex;

						Set<EdgeSpec<Object, UserDefinedEdge>> nextVertexEdgeSpecs = vertexToUserDefinedEdgesMap.get(nextVertex);

						// The edge just taken is collected here from nextVertex's set, along with
						// any parallel edges.
						extractAllSimilarEdges(startingVertex, nextVertex, startingVertexEdgeSpecs, nextVertexEdgeSpecs, vertexChainedEdgeSpecs);

						if (nextVertexEdgeSpecs != null && nextVertexEdgeSpecs.isEmpty()) {
							vertexToUserDefinedEdgesMap.remove(nextVertex);
						}

						// Extends the chain past nextVertex; if nextVertex is terminal, the chain
						// holds just the edges between the two vertices.
						getChainedEdges(nextVertex, vertexToUserDefinedEdgesMap, allNonExclusiveMergedCloudGnosSet, subnetToMergedCloudsMap, vertexChainedEdgeSpecs);
						userDefinedEdgeChains.add(vertexChainedEdgeSpecs);
					}

					vertexToUserDefinedEdgesMap.remove(startingVertex);
				}
			}

			return userDefinedEdgeChains;
		}
	}

	/**
	 * Classifies each chain as a whole. Ignoring plain GNO ids, a chain is exclusive when its
	 * remaining vertices are non-empty, all are members, member interfaces, exclusive subnets or
	 * exclusive merged clouds, and none is a non-exclusive merged cloud. An exclusive chain makes
	 * its GNO ends exclusive GNOs and all its edges exclusive edges. Otherwise only edges touching
	 * an exclusive element are kept as non-exclusive, with their GNO end recorded as a
	 * non-exclusive GNO.
	 */
	private static void getExclusiveAndNonExclusiveGnosAndUserDefinedEdges(List<List<EdgeSpec<Object, UserDefinedEdge>>> userDefinedEdgeChains,
	                                                                       Set<GenericNetworkObjectId> allGnoIds, Set<DeviceSerial> memberSerials, Set<InterfaceId> interfaces,
	                                                                       Set<Ipv4Subnet> exclusiveSubnets, Set<GenericNetworkObjectId> exclusiveMergedCloudGnos,
	                                                                       Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos, Set<GenericNetworkObjectId> exclusiveGnos,
	                                                                       Set<GenericNetworkObjectId> nonExclusiveGnos, Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdges,
	                                                                       Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdges) {
		if (!userDefinedEdgeChains.isEmpty()) {
			// Capacity hint only; duplicates across the four sets collapse.
			int size = memberSerials.size() + interfaces.size() + exclusiveSubnets.size() + exclusiveMergedCloudGnos.size();
			Set<Object> exclusiveElements = new LinkedHashSet<>(size);
			exclusiveElements.addAll(memberSerials);
			exclusiveElements.addAll(interfaces);
			exclusiveElements.addAll(exclusiveSubnets);
			exclusiveElements.addAll(exclusiveMergedCloudGnos);

			// Plain GNO ids, meaning all GNO ids except merged clouds; removing them from a
			// chain's vertices leaves the vertices that decide exclusivity.
			Set<Object> allGnoIds2 = new HashSet<>(allGnoIds);
			allGnoIds2.removeAll(exclusiveMergedCloudGnos);
			allGnoIds2.removeAll(nonExclusiveMergedCloudGnos);

			for (List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeChain : userDefinedEdgeChains) {
				Set<Object> vertices = getUserDefinedChainVertices(userDefinedEdgeChain);
				// check to see that we either exclude all or none of this chain
				Set<Object> nonGnoVertices = CollectionUtils.setDifference(vertices, allGnoIds2);
				boolean matchedNonExclusiveMergedCloudGnos = CollectionUtils.setIntersects(nonExclusiveMergedCloudGnos, nonGnoVertices);

				// Example: chain D1–G1–D2 with members {D1} gives non-GNO vertices {D1, D2}. D2 is
				// not exclusive, so the chain is non-exclusive: D1–G1 is kept with G1 as a
				// non-exclusive GNO, and G1–D2 is dropped. A chain of plain GNO ids has an empty
				// non-GNO set and is never exclusive.
				boolean isExclusive = (exclusiveElements.containsAll(nonGnoVertices) && !matchedNonExclusiveMergedCloudGnos && !nonGnoVertices.isEmpty());
				if (isExclusive) {
					for (EdgeSpec<Object, UserDefinedEdge> chainedEdgeSpec : userDefinedEdgeChain) {
						Object vertex1 = chainedEdgeSpec.getFromVertex();
						Object vertex2 = chainedEdgeSpec.getToVertex();

						if (vertex1 instanceof GenericNetworkObjectId) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex1;
							// Merged clouds already counted as exclusive stay out of the plain GNO
							// set.
							if (!exclusiveMergedCloudGnos.contains(gnoId)) {
								exclusiveGnos.add(gnoId);
							}
						}

						if (vertex2 instanceof GenericNetworkObjectId) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex2;
							if (!exclusiveMergedCloudGnos.contains(gnoId)) {
								exclusiveGnos.add(gnoId);
							}
						}
					}

					exclusiveUserDefinedEdges.addAll(userDefinedEdgeChain);
				} else {
					for (EdgeSpec<Object, UserDefinedEdge> chainedEdgeSpec : userDefinedEdgeChain) {
						Object vertex1 = chainedEdgeSpec.getFromVertex();
						Object vertex2 = chainedEdgeSpec.getToVertex();

						if (vertex1 instanceof GenericNetworkObjectId && exclusiveElements.contains(vertex2)) {
							GenericNetworkObjectId gnoId = (GenericNetworkObjectId) vertex1;
							nonExclusiveGnos.add(gnoId);
							nonExclusiveUserDefinedEdges.add(chainedEdgeSpec);
						} else if (exclusiveElements.contains(vertex1) && vertex2 instanceof GenericNetworkObjectId) {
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
	 * Gets the associated topology elements.
	 *
	 * @param elementsToGet       the elements of the topology that should be returned
	 * @param deviceSerials       the serials that should be used to find additional associated elements
	 * @param systemTopologyModel the system topology model
	 * @return the associated topology elements object of given element types and associated to the device serials provided.
	 */
	public static AssociatedTopologyElements getAssociatedTopologyElements(Set<ElementType> elementsToGet, Collection<DeviceSerial> deviceSerials,
	                                                                       SystemTopologyModel systemTopologyModel) {
		ValidationUtils.checkNull(elementsToGet);
		ValidationUtils.checkNull(deviceSerials);
		ValidationUtils.checkNull(systemTopologyModel);

		// An empty request or an empty serial collection yields an element object with all four
		// parts null.
		if (elementsToGet.isEmpty() || deviceSerials.isEmpty()) {
			return new AssociatedTopologyElements(null, null, null, null);
		} else {
			Set<DeviceSerial> memberSerialsSet = null;
			Set<InterfaceId> interfacesSet = null;
			Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap = null;
			Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap = null;

			// Make sure that all members are still valid devices
			Set<DeviceSerial> memberSerials = new LinkedHashSet<>(deviceSerials.size());
			// Serials the model no longer has are dropped. If all are dropped, the rest runs with
			// an empty member set and finds no interfaces or subnets.
			for (DeviceSerial deviceSerial : deviceSerials) {
				if (systemTopologyModel.hasDevice(deviceSerial)) {
					memberSerials.add(deviceSerial);
				}
			}

			// memberSerials is computed regardless, since interfaces and subnets are found from
			// it; the DEVICES flag decides only whether it is returned.
			if (elementsToGet.contains(ElementType.DEVICES)) {
				memberSerialsSet = memberSerials;
			}

			// Get the interfaces and exclusive/non-exclusive subnets
			if (elementsToGet.contains(ElementType.INTERFACES) || elementsToGet.contains(ElementType.SUBNETS)) {
				Set<InterfaceId> interfaces = new LinkedHashSet<>();
				Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> groupSubnetsMap = new LinkedHashMap<>();
				nonExclusiveSubnetsMap = new LinkedHashMap<>();
				Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> allSubnetsMap = new LinkedHashMap<>();

				// Interfaces are gathered even when only SUBNETS is requested, but they are
				// returned only under INTERFACES.
				getAssociatedInterfacesAndSubnets(elementsToGet, systemTopologyModel, memberSerials, interfaces, groupSubnetsMap,
						nonExclusiveSubnetsMap, allSubnetsMap);

				if (elementsToGet.contains(ElementType.INTERFACES)) {
					interfacesSet = interfaces;
				}

				// Without SUBNETS, both subnet maps are returned empty rather than null, since
				// nonExclusiveSubnetsMap was created above and never filled. They stay null only
				// when neither INTERFACES nor SUBNETS is requested.
				if (elementsToGet.contains(ElementType.SUBNETS)) {
					exclusiveSubnetsMap = groupSubnetsMap;
				} else {
					exclusiveSubnetsMap = new LinkedHashMap<>();
				}
			}

			// Arguments are devices, interfaces, exclusive subnets and non-exclusive subnets, in
			// that order.
			AssociatedTopologyElements groupAssociatedTopologyElements = new AssociatedTopologyElements(memberSerialsSet, interfacesSet, exclusiveSubnetsMap,
					nonExclusiveSubnetsMap);

			return groupAssociatedTopologyElements;
		}
	}
}
