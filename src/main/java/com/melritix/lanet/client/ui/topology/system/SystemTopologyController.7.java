package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetPositionEvent;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetScaleEvent;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.AbstractTopology;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Controller for the system topology that hides, shows and remaps devices, subnets, generic
 * network objects and user defined edges as groups collapse and expand, and forwards group status
 * changes to its own listeners.
 */
public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber, GroupServiceChangeListener {

    private final SystemTopologyModel model = new SystemTopologyModel();

    /**
     * Never mutated in place; it is only replaced by a new set, so a reader of this volatile field
     * always sees one whole selection.
     */
    private volatile Set<Object> currentSelection = new HashSet<>();

    private final EventDispatcher<GroupServiceChangeListener> groupServiceChangeListeners = EventDispatcher.makeDispatcher(GroupServiceChangeListener.class, new EdtExecutor());

    public void setGroupAutoCollapseThreshold(final double threshold) {
        model.setGroupAutoCollapseThreshold(threshold);
    }

    public void resetGroupAutoCollapseThreshold() {
        model.resetGroupAutoCollapseThreshold();
    }

    @Override
    public void groupStatusChanged(final GroupStatusChangedEvent event) {
        // Passed on unchanged to every listener registered with the dispatcher, through the
        // dispatcher's executor rather than on the calling thread.
        groupServiceChangeListeners.getDispatchingProxy().groupStatusChanged(event);
    }

    /**
     * Hides what belongs only to these elements. Edges are resolved against allCollapsedElements,
     * so pass the collapsed set under which they are currently drawn.
     */
    private void removeExclusiveElements(final AssociatedTopologyElements associatedElements, final CollapsedGroupsAssociatedTopologyElements allCollapsedElements) {
        //Remove the exclusive single UDLs
        final Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUdlSpecs = associatedElements.getExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> exclusiveUdlSpec : exclusiveUdlSpecs) {
            final UserDefinedEdge exclusiveUdl = exclusiveUdlSpec.getEdge();
            hideUserDefinedEdge(exclusiveUdl);
        }
        //Hide the exclusive generic network objects
        final Set<GenericNetworkObjectId> exclusiveGnoIds = associatedElements.getExclusiveGnos();
        for (final GenericNetworkObjectId exclusiveGnoId : exclusiveGnoIds) {
            hideGno(exclusiveGnoId, allCollapsedElements);
        }
        //Hide the exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> exclusiveMergedCloudGnoIds = associatedElements.getExclusiveMergedCloudGnos();
        for (final GenericNetworkObjectId exclusiveMergedCloudGnoId : exclusiveMergedCloudGnoIds) {
            hideGno(exclusiveMergedCloudGnoId, allCollapsedElements);
        }
        //Remove the edges to exclusive subnets
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap = associatedElements.getExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetEntry : exclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = exclusiveSubnetEntry.getKey();
            final Set<InterfaceIdBandwidthWrapper> exclusiveSubnetInterfaces = exclusiveSubnetEntry.getValue();
            for (final InterfaceIdBandwidthWrapper exclusiveSubnetInterface : exclusiveSubnetInterfaces) {
                final InterfaceId interfaceId = exclusiveSubnetInterface.getInterfaceId();
                // Subnet edges are removed before the subnet itself, while both endpoints are
                // still present.
                removeRemappedSubnetEdge(subnet, interfaceId, allCollapsedElements);
            }
            //Hide the exclusive subnets
            if (getTopologyInstance().containsSubnet(subnet)) {
                for (final NetworkTopology topology : getTopologies()) {
                    topology.removeSubnet(subnet);
                }
            }
        }
    }

    /**
     * Reverse of removeExclusiveElements. Objects are shown first and user defined edges last, so
     * the objects those edges may end on are already present.
     */
    private void restoreExclusiveElements(final AssociatedTopologyElements associatedElements) {
        //Show the exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> exclusiveMergedCloudGnoIds = associatedElements.getExclusiveMergedCloudGnos();
        for (final GenericNetworkObjectId exclusiveMergedCloudGnoId : exclusiveMergedCloudGnoIds) {
            showGno(exclusiveMergedCloudGnoId);
        }
        //Show the exclusive subnets
        final Set<Ipv4Subnet> exclusiveSubnets = associatedElements.getExclusiveSubnets();
        for (final Ipv4Subnet exclusiveSubnet : exclusiveSubnets) {
            // A subnet that has a generic network object, or that the model no longer has, stays
            // hidden.
            if (!model.hasAssociatedGno(exclusiveSubnet) && model.hasSubnet(exclusiveSubnet)) {
                showSubnet(exclusiveSubnet);
            }
        }
        //Show the exclusive generic network objects
        final Set<GenericNetworkObjectId> exclusiveGnoIds = associatedElements.getExclusiveGnos();
        for (final GenericNetworkObjectId exclusiveGnoId : exclusiveGnoIds) {
            showGno(exclusiveGnoId);
        }
        //Restore the exclusive UDLs
        final Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUdlSpecs = associatedElements.getExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> exclusiveUdlSpec : exclusiveUdlSpecs) {
            showRemappedUserDefinedEdge(exclusiveUdlSpec);
        }
    }

    /**
     * Remove the non exclusive UDLs and subnet edges so that they can be restored afterwards.
     * @param associatedElements - the associated topology elements that are to be restored
     * @param allCollapsedElements - the collapsed elements used to remap the removed edges
     */
    private void removeNonExclusiveEdges(final AssociatedTopologyElements associatedElements, final CollapsedGroupsAssociatedTopologyElements allCollapsedElements) {
        //Remove the non exclusive UDLs that will be restored
        final Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUdlSpecs = associatedElements.getNonExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> nonExclusiveUdlSpec : nonExclusiveUdlSpecs) {
            final UserDefinedEdge nonExclusiveUdl = nonExclusiveUdlSpec.getEdge();
            hideUserDefinedEdge(nonExclusiveUdl);
        }
        //Remove the edges of exclusive subnets that are remapped to non exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> nonExclusiveMergedClouds = associatedElements.getNonExclusiveMergedCloudGnos();
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap = associatedElements.getExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetEntry : exclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = exclusiveSubnetEntry.getKey();
            final Object subnetRemappedObject = getRemappedElement(subnet, allCollapsedElements);
            // Only exclusive subnets remapped onto a merged cloud that stays visible are handled
            // here. Their edges would otherwise remain attached to that cloud.
            if (subnetRemappedObject instanceof GenericNetworkObjectId && nonExclusiveMergedClouds.contains((GenericNetworkObjectId) subnetRemappedObject)) {
                final Set<InterfaceIdBandwidthWrapper> exclusiveSubnetInterfaces = exclusiveSubnetEntry.getValue();
                for (final InterfaceIdBandwidthWrapper exclusiveSubnetInterface : exclusiveSubnetInterfaces) {
                    final InterfaceId interfaceId = exclusiveSubnetInterface.getInterfaceId();
                    // Limits removal to interfaces that belong to these elements; other interfaces
                    // of the subnet keep their edges.
                    if (associatedElements.getInterfaces().contains(interfaceId)) {
                        removeRemappedSubnetEdge(subnet, interfaceId, allCollapsedElements);
                    }
                }
            }
        }
        //Remove the non exclusive subnets edges which will be restored
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap = associatedElements.getNonExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetEntry : nonExclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = nonExclusiveSubnetEntry.getKey();
            final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaces = nonExclusiveSubnetEntry.getValue();
            for (final InterfaceIdBandwidthWrapper associatedInterface : associatedSubnetInterfaces) {
                final InterfaceId interfaceId = associatedInterface.getInterfaceId();
                removeRemappedSubnetEdge(subnet, interfaceId, allCollapsedElements);
            }
        }
    }

    /**
     * Re-adds edges through the current remapping, so call it after the collapsed state has
     * changed. It is normally paired with an earlier removeNonExclusiveEdges.
     */
    private void restoreNonExclusiveEdges(final AssociatedTopologyElements associatedElements) {
        //Restore the non exclusive UDLs
        final Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUdlSpecs = associatedElements.getNonExclusiveUserDefinedEdgeSpecs();
        for (final EdgeSpec<Object, UserDefinedEdge> nonExclusiveUdlSpec : nonExclusiveUdlSpecs) {
            showRemappedUserDefinedEdge(nonExclusiveUdlSpec);
        }
        //Restore the edges to the non exclusive merged cloud generic network objects
        final Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnoIds = associatedElements.getNonExclusiveMergedCloudGnos();
        for (final GenericNetworkObjectId nonExclusiveMergedCloudGnoId : nonExclusiveMergedCloudGnoIds) {
            // A missing cloud is added to every topology. Its edges are then added whether or not
            // it had to be added.
            if (!getTopologyInstance().containsGno(nonExclusiveMergedCloudGnoId)) {
                for (final NetworkTopology topology : getTopologies()) {
                    topology.addGenericNetworkObject(nonExclusiveMergedCloudGnoId);
                }
            }
            addGnoEdges(nonExclusiveMergedCloudGnoId);
        }
        //Restore the non exclusive subnets
        final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap = associatedElements.getNonExclusiveSubnetsAndInterfacesMap();
        for (final Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetEntry : nonExclusiveSubnetsMap.entrySet()) {
            final Ipv4Subnet subnet = nonExclusiveSubnetEntry.getKey();
            final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaceWrappers = nonExclusiveSubnetEntry.getValue();
            for (final InterfaceIdBandwidthWrapper associatedSubnetInterface : associatedSubnetInterfaceWrappers) {
                addRemappedSubnetEdge(subnet, associatedSubnetInterface);
            }
        }
    }

    /**
     * Compares the collapsed sets before and after a change and shows or hides only the
     * difference. An element in both sets, or in neither, is left untouched.
     */
    private void reconcileExpandedAndCollapsedElements(final CollapsedGroupsAssociatedTopologyElements allPreviouslyCollapsedElements,
                                                       final CollapsedGroupsAssociatedTopologyElements allAfterCollapsedElements) {
        //Show the previously collapsed elements that will now be expanded

        final Set<Object> previouslyCollapsedButNowExpandedCollapsedElements = CollectionUtils.setDifference(allPreviouslyCollapsedElements.getCollapsedElements(),
                                                                                                             allAfterCollapsedElements.getCollapsedElements());
        for (final Object expandedElement : previouslyCollapsedButNowExpandedCollapsedElements) {
            if (expandedElement instanceof Ipv4Subnet) {
                final Ipv4Subnet collapsedSubnet = (Ipv4Subnet) expandedElement;
                final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaceWrappers = model.getAssociatedInterfacesBw(collapsedSubnet);
                // The subnet is shown before its edges are added, so each edge has a visible
                // endpoint.
                showSubnet(collapsedSubnet);
                for (final InterfaceIdBandwidthWrapper expandedSubnetInterfaceWrapper : associatedSubnetInterfaceWrappers) {
                    addRemappedSubnetEdge(collapsedSubnet, expandedSubnetInterfaceWrapper);
                }
            } else if (expandedElement instanceof GenericNetworkObjectId) {
                final GenericNetworkObjectId collapsedGnoId = (GenericNetworkObjectId) expandedElement;
                showGno(collapsedGnoId);
            }
        }
        //Hide previously not collapsed elements that will now be collapsed
        final Set<Object> previouslyNotCollapsedButNowCollapsedElements = CollectionUtils.setDifference(allAfterCollapsedElements.getCollapsedElements(),
                                                                                                        allPreviouslyCollapsedElements.getCollapsedElements());
        for (final Object collapsedElement : previouslyNotCollapsedButNowCollapsedElements) {
            if (collapsedElement instanceof Ipv4Subnet) {
                final Ipv4Subnet collapsedSubnet = (Ipv4Subnet) collapsedElement;
                final Set<InterfaceIdBandwidthWrapper> associatedSubnetInterfaceWrappers = model.getAssociatedInterfacesBw(collapsedSubnet);
                for (final InterfaceIdBandwidthWrapper expandedSubnetInterfaceWrapper : associatedSubnetInterfaceWrappers) {
                    final InterfaceId interfaceId = expandedSubnetInterfaceWrapper.getInterfaceId();
                    // Edges of a newly collapsing subnet are removed through the previous mapping,
                    // which is the one they were drawn with, before the subnet is hidden.
                    removeRemappedSubnetEdge(collapsedSubnet, interfaceId, allPreviouslyCollapsedElements);
                }
                hideSubnet(collapsedSubnet);
            } else if (collapsedElement instanceof GenericNetworkObjectId) {
                final GenericNetworkObjectId collapsedGnoId = (GenericNetworkObjectId) collapsedElement;
                hideGno(collapsedGnoId, allPreviouslyCollapsedElements);
            }
        }
    }

    /**
     * First half of an expansion. Edges are removed through the previous mapping, then members are
     * expanded, then the state after expansion is used to show objects and restore edges.
     * Reordering these steps mixes the two mappings.
     */
    private void startRemovingGroupsAndCollapsedGroupMembers(final Map<DeviceSerial, Group2> expandingDevicesMap,
                                                             final Map<GroupIdentifier, AssociatedTopologyElements> expandingGroupsAssociatedElementsMap,
                                                             final AssociatedTopologyElements expandedDevicesAssociatedTopologyElements,
                                                             final Map<GroupIdentifier, AssociatedTopologyElements> previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap,
                                                             final Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithRemovedMembersAssociatedElementsMap,
                                                             final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        for (final Entry<GroupIdentifier, AssociatedTopologyElements> expandingGroupAssociatedElementsEntry : expandingGroupsAssociatedElementsMap.entrySet()) {
            final GroupIdentifier groupId = expandingGroupAssociatedElementsEntry.getKey();
            final AssociatedTopologyElements expandingGroupAssociatedElements = expandingGroupAssociatedElementsEntry.getValue();
            // groupId is not used here; only the associated elements matter.
            removeNonExclusiveEdges(expandingGroupAssociatedElements, previousCollapsedElements);
        }

        for (final AssociatedTopologyElements previousCollapsedGroupWithRemovedMembersElements : previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap.values()) {
            removeNonExclusiveEdges(previousCollapsedGroupWithRemovedMembersElements, previousCollapsedElements);
        }
        //Show the group members devices/expand the group members
        for (final Entry<DeviceSerial, Group2> expandingDeviceEntry : expandingDevicesMap.entrySet()) {
            final DeviceSerial deviceSerial = expandingDeviceEntry.getKey();
            final Group2 expandingGroup = expandingDeviceEntry.getValue();
            expandGroupMember(expandingGroup.getId(), deviceSerial);
        }
        for (final GroupIdentifier groupId : expandingGroupsAssociatedElementsMap.keySet()) {
            redrawInterDeviceLinks(groupId);
        }
        // Read only after the members above have been expanded, so the set differences below
        // compare before with after.
        final CollapsedGroupsAssociatedTopologyElements currentCollapsedElements = model.getAllCollapsedGroupElements();
        //Show the previously collapsed generic network objects that are now uncollapsed
        final Set<Object> previouslyCollapsedButNowExpandedElements = CollectionUtils.<Object>setDifference(previousCollapsedElements.getCollapsedElements(), currentCollapsedElements.getCollapsedElements());
        for (final Object expandedElement : previouslyCollapsedButNowExpandedElements) {
            if (expandedElement instanceof GenericNetworkObjectId) {
                final GenericNetworkObjectId gnoId = (GenericNetworkObjectId) expandedElement;
                showGno(gnoId);
            }
        }
        //Show the non exclusive subnets of the expanded devices that are no longer collapsed and not associated with generic network objects
        final Set<Ipv4Subnet> nonExclusiveSubnets = expandedDevicesAssociatedTopologyElements.getNonExclusiveSubnets();
        for (final Ipv4Subnet nonExclusiveSubnet : nonExclusiveSubnets) {
            // Shown only if the subnet was collapsed before, is not collapsed now and has no
            // associated generic network object. A subnet with such an object is left hidden.
            if (previousCollapsedElements.isCollapsedTopologyObject(nonExclusiveSubnet) &&
                !currentCollapsedElements.isCollapsedTopologyObject(nonExclusiveSubnet) &&
                !model.hasAssociatedGno(nonExclusiveSubnet)) {
                showSubnet(nonExclusiveSubnet);
            }
        }
        //Restore edges for the expanded devices and the collapsed groups with expanded members
        restoreNonExclusiveEdges(expandedDevicesAssociatedTopologyElements);
        for (final AssociatedTopologyElements collapsedGroupWithRemovedMembersAssociatedElements : collapsedGroupsWithRemovedMembersAssociatedElementsMap.values()) {
            restoreNonExclusiveEdges(collapsedGroupWithRemovedMembersAssociatedElements);
        }
        repaint();
    }

    /**
     * Group nodes are hidden last, after startRemovingGroupsAndCollapsedGroupMembers has laid out
     * the members.
     */
    private void endRemovingGroupsAndCollapsedGroupMembers(final Set<GroupIdentifier> groupIdsToHide) {
        for (final GroupIdentifier groupIdToHide : groupIdsToHide) {
            hideGroup(groupIdToHide);
        }
    }

    /**
     * Group nodes are shown at the start of a collapse. endAddingGroupsAndCollapsedGroupMembers
     * hides the members afterwards.
     */
    private void startAddingGroupsAndCollapsedGroupMembers(final Set<Group2> collapsingGroups) {
        //Show the collapsing groups
        for (final Group2 collapsingGroup : collapsingGroups) {
            showGroup(collapsingGroup.getId());
        }
    }

    /**
     * A selection that holds nothing collapsing is kept as the same instance.
     */
    private void modifyCurrentTopologySelectionsToNotIncludeCollapsingObjects(final CollapsedGroupsAssociatedTopologyElements allCollapsingElements) {
        //Remove collapsing topology objects from the current selection
        final Set<Object> selectedObjectsToHide = CollectionUtils.setIntersection(currentSelection, allCollapsingElements.getCollapsedElements());
        if (!selectedObjectsToHide.isEmpty()) {
            // The copy keeps the iteration order of the current selection. The result is published
            // as a new immutable set and never edited in place.
            final Set<Object> newSelectedObjects = new LinkedHashSet<Object>(currentSelection);
            newSelectedObjects.removeAll(selectedObjectsToHide);
            currentSelection = CollectionUtils.toImmutableSet(newSelectedObjects);
        }
    }

    /**
     * Second half of a collapse. The model already holds the new collapsed state, while
     * previousCollapsedElements still describes what is drawn.
     */
    private void endAddingGroupsAndCollapsedGroupMembers(final Set<DeviceSerial> devicesToHide,
                                                         final AssociatedTopologyElements collapsingDevicesAssociatedTopologyElements,
                                                         final Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithCollapsingMembersAssociatedElementsMap,
                                                         final Map<GroupIdentifier, AssociatedTopologyElements> collapsingGroupsAssociatedElementsMap,
                                                         final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        //Both the previously collapsed set of topology objects and the currently collapsed set are available here
        final CollapsedGroupsAssociatedTopologyElements currentCollapsedElements = model.getAllCollapsedGroupElements();
        //Remove collapsing topology objects from the current selection
        modifyCurrentTopologySelectionsToNotIncludeCollapsingObjects(currentCollapsedElements);
        //Hide the collapsing devices
        for (final DeviceSerial deviceToHide : devicesToHide) {
            // A device that was already collapsed is hidden against the current set. A newly
            // collapsing device is hidden against the previous set, under which its edges are
            // still drawn.
            if (previousCollapsedElements.isCollapsedTopologyObject(deviceToHide)) {
                hideDevice(deviceToHide, currentCollapsedElements, false);
            } else {
                hideDevice(deviceToHide, previousCollapsedElements, false);
            }
            model.setDeviceCollapsedState(deviceToHide, SystemTopologyModel.CollapsedState.COLLAPSED);
        }
        //Set the collapsed state on the collapsing groups.
        for (final GroupIdentifier collapsingGroupId : collapsingGroupsAssociatedElementsMap.keySet()) {
            model.setGroupCollapsedState(collapsingGroupId, SystemTopologyModel.CollapsedState.COLLAPSED);
        }
        for (final AssociatedTopologyElements collapsingGroupAssociatedElements : collapsingGroupsAssociatedElementsMap.values()) {
            restoreNonExclusiveEdges(collapsingGroupAssociatedElements);
        }
        //Remove now collapsed elements and edges from the groups that have collapsing members and restore their non exclusive edges
        for (final AssociatedTopologyElements collapsedGroupWithCollapsingMembersAssociatedElements : collapsedGroupsWithCollapsingMembersAssociatedElementsMap.values()) {
            // The order matters. Exclusive elements and old edges are removed through the previous
            // mapping, then non exclusive edges are re-added through the new one.
            removeExclusiveElements(collapsedGroupWithCollapsingMembersAssociatedElements, previousCollapsedElements);
            removeNonExclusiveEdges(collapsedGroupWithCollapsingMembersAssociatedElements, previousCollapsedElements);
            restoreNonExclusiveEdges(collapsedGroupWithCollapsingMembersAssociatedElements);
        }
    }

    /**
     * Each topology is repainted after its position changes. setScale does not repaint.
     */
    public void setPosition(final SetPositionEvent positionEvent) {
       for (final NetworkTopology topology : getTopologies()) {
           topology.setPosition(positionEvent.getPosition());
           topology.repaint();
       }
    }

    public void setScale(final SetScaleEvent scaleEvent) {
        for (final NetworkTopology topology : getTopologies()) {
            topology.setScale(scaleEvent.getScale());
        }
    }

    /**
     * Places the group node at the centre of the bounding box of its members' current positions.
     * For example, members at (0, 0) and (100, 40) place the group at (50, 20). A group with no
     * members is not moved.
     */
    private void updateExpandedGroupPositionsForCollapse(final Group2 expandingGroup) {
        final AbstractTopology topology = getTopologyInstance();
        final Set<DeviceSerial> expandingMemberSerials = expandingGroup.getMembers();
        if (!expandingMemberSerials.isEmpty()) {
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (final DeviceSerial expandingMemberSerial : expandingMemberSerials) {
                // Members the model does not know are skipped and do not widen the box.
                if (model.hasDevice(expandingMemberSerial)) {
                    final Point2D expandingDevicePosition = topology.getPosition(expandingMemberSerial);
                    final double expandingDeviceX = expandingDevicePosition.getX();
                    if (expandingDeviceX < minX) {
                        minX = expandingDeviceX;
                    }
                    if (expandingDeviceX > maxX) {
                        maxX = expandingDeviceX;
                    }
                    final double expandingDeviceY = expandingDevicePosition.getY();
                    if (expandingDeviceY < minY) {
                        minY = expandingDeviceY;
                    }
                    if (expandingDeviceY > maxY) {
                        maxY = expandingDeviceY;
                    }
                }
            }
            // The midpoint of the extremes, not the mean of all positions. Members at x = 0, 10
            // and 100 give 50, not about 36.7.
            final double centerX = ((minX + maxX) / 2);
            final double centerY = ((minY + maxY) / 2);
            final Point2D groupPosition = new Point2D.Double(Double.valueOf(centerX), Double.valueOf(centerY));
            final GroupIdentifier groupId = expandingGroup.getId();
            getTopologyInstance().setPosition(groupId, groupPosition);
        }
    }
}
