package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.GenericTopologyLink;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages edges and end point references shared between 1+ protocols
 */
@ThreadSafe
public class EdgesAndEndPointsManager<E extends GenericTopologyLink, V, T extends CustomEndPointTopology<V, E>> {

    /** Logger */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Lock object to guard access to the edge and end point data */
    private final Object DATA_LOCK = new Object();

    /** Mapping from device serial to edges, guarded by DATA_LOCK */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Set<E>> deviceEdgesMap = new LinkedHashMap<DeviceSerial, Set<E>>();

    /** Mapping from DeviceSerial to end point entries, guarded by DATA_LOCK */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Set<V>> deviceEndPointsMap = new LinkedHashMap<DeviceSerial, Set<V>>();

    /** Mapping from DeviceSerial to device end point group, guarded by DATA_LOCK */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Pair<HiddenEdge, DeviceEndPointGroup>> deviceEndPointGroupsMap =
            new LinkedHashMap<DeviceSerial, Pair<HiddenEdge, DeviceEndPointGroup>>();

    /** Mapping from end point to its hidden edge and end point group, guarded by DATA_LOCK */
    @GuardedBy("DATA_LOCK")
    private final Map<V, Pair<HiddenEdge, DeviceEndPointGroup>> endPointsToEndPointGroupsMap =
            new LinkedHashMap<V, Pair<HiddenEdge, DeviceEndPointGroup>>();

    /** Mapping from end point group to its end points, guarded by DATA_LOCK */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceEndPointGroup, Set<V>> endPointGroupsToEndPointsMap =
            new LinkedHashMap<DeviceEndPointGroup, Set<V>>();

    /** Mapping from end point to edges topology links, guarded by DATA_LOCK */
    @GuardedBy("DATA_LOCK")
    private final Map<V, Set<E>> endPointsToEdgesMap = new HashMap<V, Set<E>>();

    /** The End Point class type */
    private final Class<V> endPointTypeClass;

    /** The CustomEndPointTopology */
    private final T topology;

    /**
     * Creates a EdgesAndEndPointsManager
     * @param topology to use
     * @param endPointTypeClass end point type class
     */
    public EdgesAndEndPointsManager(final Class<V> endPointTypeClass, final T topology) {
        ValidationUtils.checkNull(endPointTypeClass);
        ValidationUtils.checkNull(topology);

        this.endPointTypeClass = endPointTypeClass;
        this.topology = topology;
    }

    /**
     * The body is empty, so the supplier is never evaluated.
     */
    private void logTechnologyTopologyDebuggingMessage(final Supplier<String> message) {
    }

    /**
     * Adds edges to be tracked for both edges and their end points
     * @param deviceSerial source device
     * @param edges edges entries to add
     */
    public void addDeviceEdges(final DeviceSerial deviceSerial, final Collection<E> edges) {
        // A null or empty collection does nothing: no device entry is created and the topology is
        // not touched.
        if (edges != null && !edges.isEmpty()) {
            final Map<V, Pair<HiddenEdge, DeviceEndPointGroup>> newEndPointToEndPointGroupsMap =
                    new LinkedHashMap<V, Pair<HiddenEdge, DeviceEndPointGroup>>();
            Pair<HiddenEdge, DeviceEndPointGroup> thisDeviceEndPointGroupPair = null;
            Set<E> edgesCopy;
            synchronized (DATA_LOCK) {
                // Make a copy of the edge entries
                edgesCopy = new LinkedHashSet<E>(edges);
                // Add to the overall edge data structures for the device
                final Set<E> existingEdges = deviceEdgesMap.get(deviceSerial);
                // New edges merge into the device's existing set. Duplicates are dropped by set
                // semantics.
                if (existingEdges != null) {
                    existingEdges.addAll(edgesCopy);
                }
                else {
                    deviceEdgesMap.put(deviceSerial, edgesCopy);
                }
                final Set<V> deviceEndPoints = new LinkedHashSet<V>();
                // Look for the end points in the edge data
                for (final E edge : edgesCopy) {
                    final Object endPoint2 = edge.getEndPoint2();
                    // This test is true when endPoint2's runtime class equals endPointTypeClass or
                    // is a subclass or implementation of it. A null endPoint2 throws.
                    if (endPointTypeClass.isAssignableFrom(endPoint2.getClass())) {
                        final V endPoint = (V) endPoint2;
                        deviceEndPoints.add(endPoint);
                        // Track the new end points
                        final Pair<HiddenEdge, DeviceEndPointGroup> existingDeviceEndPointGroupPair =
                                endPointsToEndPointGroupsMap.get(endPoint);
                        // Groups are created only for end points not yet tethered. An end point
                        // already mapped, possibly to another device's group, keeps its existing
                        // group.
                        if (existingDeviceEndPointGroupPair == null) {
                            // Create a new hidden edge and device end point group for this device
                            final HiddenEdge deviceHiddenEdge = new HiddenEdge();
                            final DeviceEndPointGroup deviceEndPointGroup = new DeviceEndPointGroup(deviceSerial);
                            thisDeviceEndPointGroupPair = ImmutablePair.makePair(deviceHiddenEdge, deviceEndPointGroup);

                            // Every new end point creates a new group pair and overwrites the
                            // device entry. Only the last pair created in this call is later
                            // passed to addDeviceEndPointGroup.
                            deviceEndPointGroupsMap.put(deviceSerial, thisDeviceEndPointGroupPair);

                            // Each end point gets its own hidden edge to the group, separate from
                            // the device's hidden edge.
                            final HiddenEdge terminalNodeHiddenEdge = new HiddenEdge();

                            final Pair<HiddenEdge, DeviceEndPointGroup> terminalNodeGroupPair =
                                    ImmutablePair.makePair(terminalNodeHiddenEdge, deviceEndPointGroup);
                            newEndPointToEndPointGroupsMap.put(endPoint, terminalNodeGroupPair);
                            endPointsToEndPointGroupsMap.put(endPoint, terminalNodeGroupPair);

                            Set<V> endPointGroupNodes = endPointGroupsToEndPointsMap.get(deviceEndPointGroup);
                            if (endPointGroupNodes == null) {
                                endPointGroupNodes = new LinkedHashSet<V>();
                                endPointGroupsToEndPointsMap.put(deviceEndPointGroup, endPointGroupNodes);
                            }
                            endPointGroupNodes.add(endPoint);
                        }
                        // This per-end-point edge index decides removal: an end point is dropped
                        // only when no edge references it any more.
                        Set<E> endPointSegments = endPointsToEdgesMap.get(endPoint);
                        if (endPointSegments == null) {
                            endPointSegments = new LinkedHashSet<>();
                            endPointsToEdgesMap.put(endPoint, endPointSegments);
                        }
                        endPointSegments.add(edge);
                    }
                }
                if (!deviceEndPoints.isEmpty()) {
                    final Set<V> existingDeviceEndPoints = deviceEndPointsMap.get(deviceSerial);
                    // An empty existing set is replaced rather than merged into.
                    if (existingDeviceEndPoints != null && !existingDeviceEndPoints.isEmpty()) {
                        existingDeviceEndPoints.addAll(deviceEndPoints);
                    }
                    else {
                        deviceEndPointsMap.put(deviceSerial, deviceEndPoints);
                    }
                }
            }

            // Now add the device to the graph as necessary
            if (thisDeviceEndPointGroupPair != null) {
                final HiddenEdge deviceHiddenEdge = thisDeviceEndPointGroupPair.getFirst();
                final DeviceEndPointGroup deviceEndPointGroup = thisDeviceEndPointGroupPair.getSecond();
                topology.addDeviceEndPointGroup(deviceHiddenEdge, deviceEndPointGroup);
            }
            if (!newEndPointToEndPointGroupsMap.isEmpty()) {
                topology.addEndPoints(newEndPointToEndPointGroupsMap);
            }
            if (!edgesCopy.isEmpty()) {
                // The original collection is passed, not the deduplicated copy.
                topology.addEdges(edges);
            }
        }
    }

    /**
     * Removes edges for the specified device, also removes from topology as necessary
     * @param deviceSerial source device
     * @param isDeviceRemoval true if device is being permanently removed
     * @return the end points of the removed device end point group that still have edges and need
     *         to be reassigned to an end point group
     */
    public Set<V> removeDeviceEdges(final DeviceSerial deviceSerial, final boolean isDeviceRemoval) {
        // The result stays an empty set unless this is a device removal. In that case it can be
        // null when the group has no end point entry.
        Set<V> orphanedEndPoints = new LinkedHashSet<V>();
        final Map<V, HiddenEdge> endPointsToRemoveMap = new LinkedHashMap<V, HiddenEdge>();
        final List<Pair<HiddenEdge, DeviceEndPointGroup>> removeEndPointGroupPairs =
                new ArrayList<Pair<HiddenEdge, DeviceEndPointGroup>>();

        Set<E> edges;
        synchronized (DATA_LOCK) {
            edges = deviceEdgesMap.remove(deviceSerial);
            final Pair<HiddenEdge, DeviceEndPointGroup> endPointGroupPair = deviceEndPointGroupsMap.get(deviceSerial);
            // On an update (isDeviceRemoval false) the device's group pair and its end point
            // mapping are kept.
            if (endPointGroupPair != null && isDeviceRemoval) {
                removeEndPointGroupPairs.add(endPointGroupPair);
                deviceEndPointGroupsMap.remove(deviceSerial);

                // Remove the device end point node if it is actually a device removal
                // Actual removal will happen outside of the synchronized block below
                final DeviceEndPointGroup deviceEndPointGroup = endPointGroupPair.getSecond();
                orphanedEndPoints = endPointGroupsToEndPointsMap.remove(deviceEndPointGroup);
            }

            final Set<V> endPoints = deviceEndPointsMap.remove(deviceSerial);
            if (endPoints != null) {
                for (final V endPoint : endPoints) {
                    final Set<E> endPointEdges = endPointsToEdgesMap.get(endPoint);
                    // Only this device's edges are removed from the end point. The end point
                    // survives while edges from other devices still reference it.
                    if (endPointEdges != null && edges != null) {
                        endPointEdges.removeAll(edges);
                        if (endPointEdges.isEmpty()) {
                            // No more edges, remove the "global" end point entry
                            endPointsToEdgesMap.remove(endPoint);

                            // Need to remove the end point device tether
                            final Pair<HiddenEdge, DeviceEndPointGroup> endPointEndPointGroupPair =
                                    endPointsToEndPointGroupsMap.remove(endPoint);
                            // Found an end point hidden edge for the global end point map
                            if (endPointEndPointGroupPair != null) {
                                final HiddenEdge hiddenEdge = endPointEndPointGroupPair.getFirst();
                                endPointsToRemoveMap.put(endPoint, hiddenEdge);
                                // Do not keep the end point hidden edge in the orphaned end points set
                                if (orphanedEndPoints != null) {
                                    // Fully removed end points are not returned as orphans,
                                    // because nothing is left to reassign.
                                    orphanedEndPoints.remove(endPoint);
                                }

                                DeviceEndPointGroup otherDeviceEndPointGroup = endPointEndPointGroupPair.getSecond();
                                Set<V> endPointGroupNodes = endPointGroupsToEndPointsMap.get(otherDeviceEndPointGroup);
                                if (endPointGroupNodes != null) {
                                    endPointGroupNodes.remove(endPoint);
                                    // When a group loses its last end point, that group's device
                                    // pair is also scheduled for removal. This may be a different
                                    // device from deviceSerial.
                                    if (endPointGroupNodes.isEmpty()) {
                                        endPointGroupsToEndPointsMap.remove(otherDeviceEndPointGroup);
                                        DeviceSerial otherDeviceSerial = otherDeviceEndPointGroup.getDeviceSerial();
                                        final Pair<HiddenEdge, DeviceEndPointGroup> deviceEndPointGroupPair =
                                                deviceEndPointGroupsMap.remove(otherDeviceSerial);
                                        if (deviceEndPointGroupPair != null) {
                                            removeEndPointGroupPairs.add(deviceEndPointGroupPair);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Topology removals run outside the lock, in this order: edges, then end points, then
        // groups.
        if (edges != null) {
            topology.removeEdges(edges);
        }

        // This is called even when the map is empty.
        topology.removeEndPoints(endPointsToRemoveMap);
        topology.removeDeviceEndPointGroups(removeEndPointGroupPairs);

        return orphanedEndPoints;
    }

    /** Removes all edge entries */
    public void removeAllEdges() {
        List<DeviceSerial> deviceSerials;
        synchronized (DATA_LOCK) {
            // The keys are snapshotted under the lock. Each removal then takes the lock again, so
            // devices added in between are not removed.
            deviceSerials = new ArrayList<DeviceSerial>(deviceEdgesMap.keySet());
        }
        for (final DeviceSerial deviceSerial : deviceSerials) {
            // This is not a device removal, so group pairs are kept and the returned orphan sets
            // are discarded.
            removeDeviceEdges(deviceSerial, false);
        }
    }

    /** @param orphanedEndPoints Any remaining end points orphaned from the removal/update of edge data */
    public void reassignOrphanedEndPointsToEndPointGroup(final Set<V> orphanedEndPoints) {
        if (orphanedEndPoints != null && !orphanedEndPoints.isEmpty()) {
            synchronized (DATA_LOCK) {
                for (final V orphanedEndPoint : orphanedEndPoints) {
                    Pair<HiddenEdge, DeviceEndPointGroup> terminalNodeEndPointGroupPair =
                            endPointsToEndPointGroupsMap.get(orphanedEndPoint);

                    if (terminalNodeEndPointGroupPair != null) {
                        final DeviceEndPointGroup terminalNodeEndPointGroup = terminalNodeEndPointGroupPair.getSecond();

                        // Byzantine check to make sure the device hidden edge and device end point exists
                        final DeviceSerial deviceSerial = terminalNodeEndPointGroup.getDeviceSerial();

                        // If the owning device no longer has a group pair, the stale tether is
                        // removed here and the end point falls through to be re-tethered below.
                        if (!deviceEndPointGroupsMap.containsKey(deviceSerial)) {
                            final HiddenEdge hiddenEdge = terminalNodeEndPointGroupPair.getFirst();
                            // Remove the hidden edge, the DeviceEndPointGroup is removed when the table is
                            // re-assembled completely
                            topology.removeEndPoint(orphanedEndPoint, hiddenEdge);
                            terminalNodeEndPointGroupPair = null;
                            endPointsToEndPointGroupsMap.remove(orphanedEndPoint);
                        }
                    }

                    if (terminalNodeEndPointGroupPair == null) {
                        final Set<E> endPointEdges = endPointsToEdgesMap.get(orphanedEndPoint);
                        if (endPointEdges == null || endPointEdges.isEmpty()) {
                            // An orphan with no remaining edges is only logged. It stays without a
                            // group.
                            LOGGER.debug("***Orphaned end point***: {}", orphanedEndPoint);
                        }
                        else {
                            // The first edge in insertion order decides the new owner, taken from
                            // its endPoint1 interface's device.
                            final E edge = endPointEdges.iterator().next();
                            final Object endPoint1 = edge.getEndPoint1();
                            if (endPoint1 instanceof InterfaceId) {
                                final InterfaceId interfaceId = (InterfaceId) endPoint1;
                                final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                                final HiddenEdge endPointHiddenEdge = new HiddenEdge();
                                // The device's existing group is reused. Otherwise a new group
                                // pair is registered and added to the topology before the end
                                // point attaches to it.
                                if (deviceEndPointGroupsMap.containsKey(deviceSerial)) {
                                    final Pair<HiddenEdge, DeviceEndPointGroup> deviceEndPointGroupPair =
                                            deviceEndPointGroupsMap.get(deviceSerial);
                                    final DeviceEndPointGroup deviceEndPointGroup = deviceEndPointGroupPair.getSecond();

                                    terminalNodeEndPointGroupPair =
                                            ImmutablePair.makePair(endPointHiddenEdge, deviceEndPointGroup);
                                    endPointsToEndPointGroupsMap.put(orphanedEndPoint, terminalNodeEndPointGroupPair);

                                    topology.addEndPoint(orphanedEndPoint, endPointHiddenEdge, deviceEndPointGroup);
                                }
                                else {
                                    final HiddenEdge deviceHiddenEdge = new HiddenEdge();
                                    final DeviceEndPointGroup deviceEndPointGroup = new DeviceEndPointGroup(deviceSerial);

                                    final Pair<HiddenEdge, DeviceEndPointGroup> deviceEndPointGroupPair =
                                            ImmutablePair.makePair(deviceHiddenEdge, deviceEndPointGroup);
                                    deviceEndPointGroupsMap.put(deviceSerial, deviceEndPointGroupPair);

                                    topology.addDeviceEndPointGroup(deviceHiddenEdge, deviceEndPointGroup);

                                    terminalNodeEndPointGroupPair =
                                            ImmutablePair.makePair(endPointHiddenEdge, deviceEndPointGroup);
                                    endPointsToEndPointGroupsMap.put(orphanedEndPoint, terminalNodeEndPointGroupPair);

                                    topology.addEndPoint(orphanedEndPoint, endPointHiddenEdge, deviceEndPointGroup);
                                }
                            }
                            else {
                                LOGGER.debug("***Orphaned end point***: endPoint1={} is not an interface", endPoint1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the edges for the specified device by removing the old data, adding the new data and
     * properly maintaining the end point logic (tethering end points to their device)
     * @param deviceSerial source device
     * @param edges new edge data
     */
    public void updateDeviceEdges(final DeviceSerial deviceSerial, final Collection<E> edges) {
        // Remove the existing device edges, keeping track of any possible end point orphans
        final Set<V> orphanedEndPoints = removeDeviceEdges(deviceSerial, false);

        // Add the new edges
        addDeviceEdges(deviceSerial, edges);

        // Now reassign any unused end points referenced by other protocols
        reassignOrphanedEndPointsToEndPointGroup(orphanedEndPoints);
    }

    /** @return all edges */
    public Set<E> getEdges() {
        // This returns a new set, the union of all devices' edges with duplicates removed.
        // Changing it does not affect the manager.
        final Set<E> edges = new LinkedHashSet<E>();
        synchronized (DATA_LOCK) {
            for (final Set<E> deviceEdges : deviceEdgesMap.values()) {
                edges.addAll(deviceEdges);
            }
        }

        return edges;
    }

    /** @return all end points */
    public Set<V> getEndPoints() {
        // This returns a new set, the union of all devices' end points with duplicates removed.
        final Set<V> endPoints = new LinkedHashSet<V>();
        synchronized (DATA_LOCK) {
            for (final Set<V> deviceEndPoints : deviceEndPointsMap.values()) {
                endPoints.addAll(deviceEndPoints);
            }
        }

        return endPoints;
    }

}
