/*
 * Maintains the layer-2 system topology graph on top of NetworkTopology. The constructor installs
 * the LAN vertex and edge styles and keeps HiddenEdge instances from being drawn. VLAN member
 * edges and VLAN highlight links join interface vertices, and an aggregate interface that contains
 * a missing interface stands in for it. STP links join interface, device "Other" interface,
 * collapsed-group or bridge id vertices, and each bridge id hangs off a per-device end point group
 * through hidden edges. Three maps guarded by STP_LOCK record each device's STP links and which
 * devices reference each bridge id, so a bridge id vertex is dropped only when its last device's
 * links are removed.
 */
package com.melritix.lanet.client.ui.layer2.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.link.StpLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanInterfaceHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.collections15.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of the network of devices in an L2 network.
 * <p/>
 */
public class LanSystemTopology extends NetworkTopology {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Tracks the VLAN interface highlight links added by addVlanInterfaceHighlightLink so they can
     * all be removed later; removal swaps in a new set instead of clearing this one, and volatile
     * makes the new reference visible to other threads.
     */
    private volatile Set<VlanInterfaceHighlightLink> vlanIfHighlightLinks = new LinkedHashSet<>();

    /**
     * Guards the three STP maps below; Java monitors are reentrant, so redrawStpLinks can call
     * addStpLinks, which calls removeAllStpLinks, while already holding it.
     */
    private final Object STP_LOCK = new Object();

    @GuardedBy("STP_LOCK")
    private final Map<DeviceSerial, Set<StpLink>> deviceStpLinksMap = new LinkedHashMap<>();
    @GuardedBy("STP_LOCK")
    private final Map<DeviceSerial, Set<BridgeId>> deviceStpVertices = new LinkedHashMap<>();
    @GuardedBy("STP_LOCK")
    private final Map<BridgeId, Set<DeviceSerial>> vertexToDevicesMap = new LinkedHashMap<>();

    private final ClientGroupService groupService;

    /**
     * groupService is required, since STP and bridge id placement falls back to the vertex of a
     * collapsed group containing the device.
     */
    public LanSystemTopology(Layout<Object, Object> layout, ClientGroupService groupService) {
        super(layout, TechnologyType.LAYER2);
        ValidationUtils.checkNull(groupService);
        this.groupService = groupService;

        VisualizationViewer<Object, Object> view = getView();
        RenderContext<Object, Object> renderContext = getRenderContext();

        VertexStyleSet<Object> vertexStyles = TopologyStyles.getLanSystemVertexStyleSet();
        EdgeStyleSet<Object> edgeStyles = TopologyStyles.getSystemEdgeStyleSet();

        // Transformers and renderers are installed on the shared view, so every vertex and edge
        // added later is styled by these sets.
        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);

        edgeStyles.installTransformers(view);

        // hidden edges are never drawn
        renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>,Object>>(){
            @Override
            public boolean evaluate(Context<Graph<Object,Object>,Object> context) {
                // The test compares exact classes, so only instances of HiddenEdge itself are
                // excluded from drawing.
                return context.element.getClass() != HiddenEdge.class;
            }
        });
    }

    /**
     * Adds {@code vlanMemberEdge} to the graph.
     * @param vlanMemberEdge VLAN association edge to add
     */
    public void addVlanMemberEdge(VlanMemberEdge vlanMemberEdge) {
        // Null is rejected with an IllegalArgumentException here, while the other add and remove
        // methods use ValidationUtils.checkNull.
        if (vlanMemberEdge == null) {
            throw new IllegalArgumentException("vlanMemberEdge is null");
        }

        InterfaceId interface1 = vlanMemberEdge.getInterface1();
        if (!containsVertex(interface1)) {
            // If the VLAN member interface is not present, check with the aggregate interfaces cache to see if the device interface may be part of a new aggregate interface
            AggregateInterfaceId aggregateInterface = aggregateInterfaces.getAggregateInterfaceContainingInterface(interface1);
            if (aggregateInterface == null) {
                // We do not know about the interface referenced by the VLAN member edge. Drop the VLAN member frame.
                return;
            } else {
                // The edge is attached to the aggregate vertex in place of the member interface,
                // which has no vertex of its own.
                interface1 = aggregateInterface;
            }
        }

        InterfaceId interface2 = vlanMemberEdge.getInterface2();
        if (!containsVertex(interface2)) {
            // If the VLAN member interface is not present, check with the aggregate interfaces cache to see if the device interface may be part of a new aggregate interface
            AggregateInterfaceId aggregateInterface = aggregateInterfaces.getAggregateInterfaceContainingInterface(interface2);
            if (aggregateInterface == null) {
                // We do not know about the interface referenced by the VLAN member edge. Drop the VLAN member frame.
                return;
            } else {
                interface2 = aggregateInterface;
            }
        }

        // The edge is added only once: it is skipped if the graph already holds it or if it is
        // already among the edges joining the two ends.
        if (containsInterface(interface1) && containsInterface(interface2) && !containsEdge(vlanMemberEdge)) {
            Collection<Object> edges = getGraph().findEdgeSet(interface1, interface2);
            if (edges == null || !edges.contains(vlanMemberEdge)) {
                addUndirectedEdgeInvalidate(vlanMemberEdge, interface1, interface2);
            }
        }
    }

    /**
     * Removes {@code vlanMemberEdge}, if present, from the graph.
     * @param vlanMemberEdge VLAN association edge to remove
     */
    public void removeVlanMemberEdge(VlanMemberEdge vlanMemberEdge) {
        removeEdgeInvalidate(vlanMemberEdge);
    }

    /**
     * Removes only VlanMemberEdge edges from the given device's interfaces, leaving other edge
     * types in place.
     */
    @Deprecated
    public void removeDeviceVlanAssociationEdges(DeviceSerial deviceSerial) {
        removeAllEdgeTypesFromDeviceInterfaces(new HashSet<>(Arrays.asList(VlanMemberEdge.class)), deviceSerial);
    }

    /**
     * Remove all VLAN association edges in the graph.
     */
    @Deprecated
    public void removeAllVlanAssociationEdges() {
        // Runs the per-device removal for every device found in the current graph.
        Set<DeviceSerial> devices = TopologyLayoutUtils.getDevices(getGraph());
        for (DeviceSerial deviceSerial : devices) {
            removeDeviceVlanAssociationEdges(deviceSerial);
        }
    }

    /**
     * Unlike the VLAN member and interface highlight paths there is no aggregate fallback here; if
     * either vertex is absent the link is logged at debug level and dropped.
     */
    public void addVlanHighlightLink(final VlanHighlightLink vlanHighlightLink, Object vertex1, Object vertex2) {
        if (containsVertex(vertex1) && containsVertex(vertex2)) {
            addUndirectedEdgeInvalidate(vlanHighlightLink, vertex1, vertex2);
        } else {
            // The lambda defers building the message until debug logging is actually enabled.
            LOGGER.debug(() -> "***TopologyDebugging*** Unable to add VLAN highlight link because its end points do not exist " + vlanHighlightLink);
        }
    }

    public void removeVlanHighlightLink(VlanHighlightLink vlanHighlightLink) {
        ValidationUtils.checkNull(vlanHighlightLink);
        removeEdgeInvalidate(vlanHighlightLink);
    }

    /**
     * Uses the same aggregate-interface fallback as addVlanMemberEdge, but records the link in
     * vlanIfHighlightLinks and adds it without the invalidating variant.
     */
    public void addVlanInterfaceHighlightLink(VlanInterfaceHighlightLink vlanInterfaceHighlightLink) {
        ValidationUtils.checkNull(vlanInterfaceHighlightLink);
        InterfaceId interface1 = vlanInterfaceHighlightLink.getInterface1();
        if (!containsVertex(interface1)) {
            // If the VLAN highlight link interface is not present, check with the aggregate interfaces cache to see if the device interface may be part of a new aggregate interface
            AggregateInterfaceId aggregateInterface = aggregateInterfaces.getAggregateInterfaceContainingInterface(interface1);
            if (aggregateInterface == null) {
                // We do not know about the interface referenced by the VLAN member link. Drop the VLAN member link.
                return;
            } else {
                interface1 = aggregateInterface;
            }
        }
        InterfaceId interface2 = vlanInterfaceHighlightLink.getInterface2();
        if (!containsVertex(interface2)) {
            // If the VLAN highlight link interface is not present, check with the aggregate interfaces cache to see if the device interface may be part of a new aggregate interface
            AggregateInterfaceId aggregateInterface = aggregateInterfaces.getAggregateInterfaceContainingInterface(interface2);
            if (aggregateInterface == null) {
                // We do not know about the interface referenced by the VLAN member link. Drop the VLAN member link.
                return;
            } else {
                interface2 = aggregateInterface;
            }
        }
        if (containsVertex(interface1) && containsVertex(interface2)) {
            // The link is recorded only when both ends resolved to existing vertices, so
            // removeVlanInterfaceHighlightLinks never tries to remove an edge that was never
            // added.
            vlanIfHighlightLinks.add(vlanInterfaceHighlightLink);
            addUndirectedEdge(vlanInterfaceHighlightLink, interface1, interface2);
        }
    }

    public void removeVlanInterfaceHighlightLinks() {
        // Copying the current set and then swapping in a fresh one means links added while this
        // loop runs go into the new set and are not removed here.
        LinkedList<VlanInterfaceHighlightLink> links = new LinkedList<>(vlanIfHighlightLinks);
        vlanIfHighlightLinks = new HashSet<>();
        while (!links.isEmpty()) {
            removeEdge(links.poll());
        }
    }

    /**
     * Returns true when the bridge id vertex already exists or has been attached, and false when
     * no end point group could be found or created. The chain is the device serial vertex, or else
     * its collapsed group vertex, then a DeviceEndPointGroup, then the bridge id, each joined by a
     * HiddenEdge.
     */
    private boolean addBridgeIdVertex(DeviceSerial deviceSerial, BridgeId bridgeId) {
        if (!containsVertex(bridgeId)) {
            // 1. create device groups if necessary
            DeviceEndPointGroup deviceEndPointGroup = new DeviceEndPointGroup(deviceSerial);

            if (!containsVertex(deviceEndPointGroup)) {
                // The end point group attaches to the device vertex first; only when the device is
                // not drawn does it attach to the vertex of the collapsed group holding the
                // device.
                Object endPointGroupSource = deviceSerial;
                if (containsVertex(endPointGroupSource)) {
                    // if vertex exists, add device group
                    addVertex(deviceEndPointGroup);
                    // add hidden edge
                    addEdge(new HiddenEdge(), endPointGroupSource, deviceEndPointGroup, EdgeType.UNDIRECTED);
                } else {
                    // if group has member, add device group to group
                    if (groupService.hasCollapsedGroupWithMember(deviceSerial)) {
                        GroupIdentifier group = groupService.getGroupIdWithMember(deviceSerial);
                        if (containsVertex(group)) {
                            endPointGroupSource = group;
                            addVertex(deviceEndPointGroup);
                            // add hidden edge
                            addEdge(new HiddenEdge(), endPointGroupSource, deviceEndPointGroup, EdgeType.UNDIRECTED);
                        }
                    }
                }
            }

            // ensure the end point group exists before adding the stp link bridge id
            if (containsVertex(deviceEndPointGroup)) {
                // 2. add bridge id
                addVertex(bridgeId);

                // 3. add hidden edge
                addEdge(new HiddenEdge(), deviceEndPointGroup, bridgeId, EdgeType.UNDIRECTED);
            } else {
                // Neither the device nor a drawn group containing it is present, so nothing is
                // added and the caller logs a warning.
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces every STP link in the graph with the given set: the input is copied first, then,
     * under STP_LOCK, all previously recorded links and orphaned bridge id vertices are removed
     * before the new links are placed.
     */
    public void addStpLinks(Collection<StpLink> stpLinks) {
        ValidationUtils.checkNull(stpLinks);

        Set<StpLink> stpLinksCopy = new LinkedHashSet<>(stpLinks);

        synchronized (STP_LOCK) {
            removeAllStpLinks();

            for (StpLink stpLink : stpLinksCopy) {
                Pair<BridgePortId, DeviceInterfaceId> sourcePair = stpLink.getSource();

                // A link whose source has no device interface is skipped entirely and is not
                // recorded in any map.
                if (sourcePair.getSecond() != null) {
                    DeviceInterfaceId deviceIfId = sourcePair.getSecond();
                    DeviceSerial deviceSerial = deviceIfId.getDeviceSerial();

                    Set<StpLink> deviceStpLinks = deviceStpLinksMap.get(deviceSerial);
                    if (deviceStpLinks == null) {
                        deviceStpLinks = new LinkedHashSet<>();
                        deviceStpLinksMap.put(deviceSerial, deviceStpLinks);
                    }

                    // The link is recorded before its ends are resolved, so a link that cannot be
                    // drawn now is still kept for redrawStpLinks and for per-device removal.
                    deviceStpLinks.add(stpLink);

                    Object source;
                    // find the vertex
                    if (stpLink.getSource().getSecond() != null && containsVertex(stpLink.getSource().getSecond().getInterfaceId())) {
                        // Source resolution order: the interface vertex; else the device's "Other"
                        // interface if the device is drawn; else the collapsed group vertex; else
                        // the link is skipped. For example, with device A drawn but its interface
                        // not a vertex, the source becomes InterfaceId(A, "Other").
                        source = stpLink.getSource().getSecond().getInterfaceId();
                    } else if (containsVertex(deviceSerial)) {
                        source = new InterfaceId(deviceSerial, "Other");
                    } else if (groupService.hasCollapsedGroupWithMember(deviceSerial)) {
                        GroupIdentifier group = groupService.getGroupIdWithMember(deviceSerial);
                        if (containsVertex(group)) {
                            source = group;
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    // A destination with a device interface resolves through the same interface,
                    // "Other", group order as the source; otherwise the destination is the bridge
                    // id vertex.
                    if (stpLink.getDestination().getSecond() != null) {
                        Object destination = stpLink.getDestination().getSecond().getInterfaceId();
                        if (!containsVertex(destination)) {
                            DeviceSerial destDeviceSerial = stpLink.getDestination().getSecond().getInterfaceId().getDeviceSerial();
                            if (containsVertex(destDeviceSerial)) {
                                destination = new InterfaceId(destDeviceSerial, "Other");
                            } else if (groupService.hasCollapsedGroupWithMember(destDeviceSerial)) {
                                GroupIdentifier group = groupService.getGroupIdWithMember(destDeviceSerial);
                                if (containsVertex(group)) {
                                    destination = group;
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        // Skips the edge when both ends collapse to the same group vertex, as when
                        // two devices in one collapsed group are linked, which would otherwise be
                        // a self-loop.
                        if (!(source instanceof GroupIdentifier && destination instanceof GroupIdentifier && source.equals(destination))) {
                            addDirectedEdgeInvalidate(stpLink, source, destination);
                        }
                    } else {
                        // the destination is the bridge id vertex, attached to the device by hidden edges
                        Object destination = stpLink.getDestination().getFirst().getBridgeId();

                        BridgeId bridgeId = stpLink.getDestination().getFirst().getBridgeId();

                        // Both bridge id maps are updated before the vertex is attached, so the
                        // device is counted as a user of the bridge id even if addBridgeIdVertex
                        // fails.
                        Set<BridgeId> deviceVertices = deviceStpVertices.get(deviceSerial);
                        if (deviceVertices == null) {
                            deviceVertices = new LinkedHashSet<>();
                            deviceStpVertices.put(deviceSerial, deviceVertices);
                        }
                        deviceVertices.add(bridgeId);

                        Set<DeviceSerial> vertexDevices = vertexToDevicesMap.get(bridgeId);
                        if (vertexDevices == null) {
                            vertexDevices = new LinkedHashSet<>();
                            vertexToDevicesMap.put(bridgeId, vertexDevices);
                        }
                        vertexDevices.add(deviceSerial);

                        // The directed edge is added only when the bridge id vertex exists or
                        // could be attached under this device; otherwise a warning names the
                        // device.
                        if (addBridgeIdVertex(deviceSerial, stpLink.getDestination().getFirst().getBridgeId())) {
                            if (!(source instanceof GroupIdentifier && destination instanceof GroupIdentifier && source.equals(destination))) {
                                addDirectedEdgeInvalidate(stpLink, source, destination);
                            }
                        } else {
                            LOGGER.warn(deviceSerial.getSerialString() + " was not found in  the LAN system topology.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-places every recorded STP link against the vertices currently in the graph. The links are
     * gathered into a new set first, because addStpLinks removes all the map entries before
     * re-adding them.
     */
    public void redrawStpLinks() {
        synchronized (STP_LOCK) {
            // addStpLinks replaces all links, so redraw every device's links in one call
            Set<StpLink> allStpLinks = new LinkedHashSet<>();
            for (Set<StpLink> stpLinks : deviceStpLinksMap.values()) {
                allStpLinks.addAll(stpLinks);
            }
            addStpLinks(allStpLinks);
        }
    }

    /**
     * Removes the device's STP edges and its claim on each bridge id, and drops a bridge id vertex
     * when no device references it any longer. For example, with bridge B referenced by devices A
     * and C, removing A leaves {C} and B stays; removing C then empties the set and B's vertex is
     * removed. It does not call invalidate itself; callers do that once.
     */
    private void removeDeviceStpLinksInvalidate(DeviceSerial deviceSerial) {
        synchronized (STP_LOCK) {
            Set<StpLink> stpLinks = deviceStpLinksMap.remove(deviceSerial);
            if (stpLinks != null && !stpLinks.isEmpty()) {
                for (StpLink stpLink : stpLinks) {
                    removeEdgeInvalidate(stpLink);
                }
            }

            Set<BridgeId> deviceVertices = deviceStpVertices.remove(deviceSerial);
            if (deviceVertices != null && !deviceVertices.isEmpty()) {
                for (BridgeId bridgeId : deviceVertices) {
                    Set<DeviceSerial> vertexDevices = vertexToDevicesMap.get(bridgeId);
                    if (vertexDevices != null && !vertexDevices.isEmpty()) {
                        // remove returns false if the device was not in the set, so a bridge id is
                        // only dropped by a call that actually removed a device.
                        if (vertexDevices.remove(deviceSerial) && vertexDevices.isEmpty()) {
                            // no other devices link to vertex, so remove it from the topology
                            vertexToDevicesMap.remove(bridgeId);
                            removeVertexInvalidate(bridgeId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Public variant that follows the removal with one invalidate call.
     */
    public void removeDeviceStpLinks(DeviceSerial deviceSerial) {
        removeDeviceStpLinksInvalidate(deviceSerial);
        invalidate();
    }

    public void removeAllStpLinks() {
        synchronized (STP_LOCK) {
            // The keys are copied because removeDeviceStpLinksInvalidate removes entries from
            // deviceStpLinksMap while the loop runs; invalidate then runs once for the whole
            // batch.
            List<DeviceSerial> devices = new ArrayList<>(deviceStpLinksMap.keySet());
            for (DeviceSerial deviceSerial : devices) {
                removeDeviceStpLinksInvalidate(deviceSerial);
            }
            invalidate();
        }
    }
}
