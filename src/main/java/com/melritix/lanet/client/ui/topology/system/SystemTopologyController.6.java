package com.melritix.lanet.client.ui.topology.system;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.groups.CollapsedStateGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.DeferredInitializedEnhancedMonitorModelListener;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.qos.layer2.BatchingProcessor;
import edu.uci.ics.jung.visualization.Layer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the SystemTopologyModel and the drawn topologies in step with group collapse, expand and
 * edit events and with inter-device link changes.
 */
public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber, GroupServiceChangeListener
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final SystemTopologyModel model = new SystemTopologyModel();

    /**
     * Indicates whether the topology has been initialized. Used to ignore certain updates of the monitor model until the topology has been
     * initialized.
     */
    private volatile boolean isTopologyInitialized = false;

    /**
     * Fires monitor model updates to the subscribed listeners.
     */
    private final EventDispatcher<DeferredInitializedEnhancedMonitorModelListener> monitorModelListeners = EventDispatcher.makeDispatcher(
            DeferredInitializedEnhancedMonitorModelListener.class, new EdtExecutor());

    /**
     * Batches inter-device link updates.
     */
    private final BatchingProcessor<DeviceSerial> interDeviceLinkBatchingProcessor;

    /**
     * Group events are passed on to these listeners only after the controller has applied them to
     * its model and views.
     */
    private final EventDispatcher<GroupServiceChangeListener> groupServiceChangeListeners = EventDispatcher.makeDispatcher(GroupServiceChangeListener.class,
            new EdtExecutor());

    /**
     * Performs collapse of the specified groups.
     *
     * @param collapsingGroups               the groups to collapse
     * @param previousCollapsedElements      the previous collapsed elements
     * @param groupsAssociatedElementsMap    the Map that contains as a key the id of the group that is to be collapsed and as a value the group's associated elements
     */
    private void performCollapse(final Set<Group2> collapsingGroups, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements, Map<GroupIdentifier, AssociatedTopologyElements> groupsAssociatedElementsMap) {

        // An empty set returns before anything is touched, including the repaint.
        if (collapsingGroups.isEmpty()) {

            return;
        }

        // This is a list, not a set. A device that belongs to two collapsing groups appears twice
        // and is marked and hidden twice.
        List<DeviceSerial> allCollapsingDevices = new ArrayList<>();
        for (Group2 collapsingGroup : collapsingGroups) {

            GroupIdentifier collapsingGroupId = collapsingGroup.getId();
            allCollapsingDevices.addAll(collapsingGroup.getMembers());

            // Group nodes are shown before the member devices are hidden and before their
            // exclusive elements are removed.
            showGroup(collapsingGroupId);
        }

        // Remove the exclusive elements and the non-exclusive edges of the collapsing groups.
        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            removeExclusiveElements(groupElements, previousCollapsedElements);
            removeNonExclusiveEdges(groupElements, previousCollapsedElements);
        }

        // Remove all inter-device links.
        removeAllInterDeviceLinks(allCollapsingDevices);

        // This snapshot is taken before any member is marked COLLAPSED. Each hideDevice call
        // therefore gets the same view of collapsed elements, not one that grows as members are
        // hidden.
        CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
        for (DeviceSerial collapsingMember : allCollapsingDevices) {

            model.setDeviceCollapsedState(collapsingMember, SystemTopologyModel.CollapsedState.COLLAPSED);

            hideDevice(collapsingMember, collapsedElements, false);
        }

        for (Group2 collapsingGroup : collapsingGroups) {

            GroupIdentifier collapsingGroupId = collapsingGroup.getId();

            model.setGroupCollapsedState(collapsingGroupId, SystemTopologyModel.CollapsedState.COLLAPSED);
        }

        // Redraw inter-device links.
        redrawInterDeviceLinks(allCollapsingDevices);

        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            restoreNonExclusiveEdges(groupElements);
        }

        repaint();
    }

    /**
     * Performs expand of the specified groups.
     *
     * @param updatedGroupsMap                     the expanding groups
     */
    private void performExpand(Map<GroupIdentifier, Group2> updatedGroupsMap, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements, Map<GroupIdentifier, AssociatedTopologyElements> groupsAssociatedElementsMap ) {

        // An empty map returns before anything is touched, including the repaint.
        if (updatedGroupsMap.isEmpty()) {

            return;
        }

        List<DeviceSerial> allExpandingGroupMembers = new ArrayList<>();
        for (Group2 expandingGroup : updatedGroupsMap.values()) {
            GroupIdentifier groupId = expandingGroup.getId();

            Set<DeviceSerial> expandingGroupMembers = expandingGroup.getMembers();
            allExpandingGroupMembers.addAll(expandingGroupMembers);

            // A group with no members skips member expansion and its per-group link redraw, but
            // its node is still hidden and its state still set to EXPANDED further down.
            if (!expandingGroupMembers.isEmpty()) {

                for (DeviceSerial expandingGroupMember : expandingGroupMembers) {
                    // Members not present in the model are skipped here. They are still in
                    // allExpandingGroupMembers and are marked EXPANDED below.
                    if (model.hasDevice(expandingGroupMember)) {
                        expandGroupMember(expandingGroup.getId(), expandingGroupMember);
                    }
                }

                redrawInterDeviceLinks(groupId);
            }
        }

        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            removeNonExclusiveEdges(groupElements, previousCollapsedElements);
        }

        // Remove all inter-device links.
        removeAllInterDeviceLinks(allExpandingGroupMembers);

        for (DeviceSerial expandedGroupMember : allExpandingGroupMembers) {
            model.setDeviceCollapsedState(expandedGroupMember, SystemTopologyModel.CollapsedState.EXPANDED);
        }

        for (Map.Entry<GroupIdentifier, Group2> entry : updatedGroupsMap.entrySet()) {
            GroupIdentifier expandedGroupId = entry.getKey();

            // Each group node is hidden before the exclusive elements captured for it are
            // restored.
            hideGroup(expandedGroupId);

            model.setGroupCollapsedState(expandedGroupId, SystemTopologyModel.CollapsedState.EXPANDED);
        }

        for (AssociatedTopologyElements groupElements : groupsAssociatedElementsMap.values()) {
            restoreExclusiveElements(groupElements);
            restoreNonExclusiveEdges(groupElements);
        }
        // The links are redrawn last, after every member and group has been marked EXPANDED.
        redrawInterDeviceLinks(allExpandingGroupMembers);

        repaint();
    }

    /**
     * Processes the removed groups and the removed collapsed members of an edited collection of topology groups.
     *
     * @param result the result of the given edit on the specified groups
     */
    private void handleGroupEditRemovedGroupsAndCollapsedMembers(final GroupsChangedEvent result, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        // The currently-removed groups.
        Set<GroupIdentifier> groupIdsToRemove = result.getRemovedGroupIds();
        // The group ids of the groups to hide.
        Set<GroupIdentifier> groupIdsToHide = new LinkedHashSet<>();

        // A Map of the currently removed members. The keys of this Map are the ids of the groups and the corresponding values are a set of the removed
        // device serials that belonged to those groups.
        Map<GroupIdentifier, ImmutableSet<DeviceSerial>> removedMembersMap = result.getRemovedMembersMap();
        // The new groups resulting from the edit.
        Map<GroupIdentifier, Group2> updatedGroupsMap = result.getAddedAndUpdatedGroupsMap();
        // The expanded devices.
        Map<DeviceSerial, Group2> expandingDevicesMap = new LinkedHashMap<>();
        // The collapsed groups before the edit, that have some of their members removed. This does not include groups that are being
        // removed.
        Set<GroupIdentifier> collapsedNonRemovedGroupsWithRemovedMembers = new LinkedHashSet<>();
        // Only groups that were collapsed before the edit contribute devices to expand, including
        // groups that are being removed. If a device was removed from two such groups, the later
        // entry wins in the map.
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            Group2 originalGroup = result.getOriginalUpdatedGroup(groupId);

            // Only groups that were collapsed before the edit are considered.
            if (originalGroup != null && originalGroup.isCollapsed()) {

                if (!groupIdsToRemove.contains(groupId)) {

                    collapsedNonRemovedGroupsWithRemovedMembers.add(groupId);
                }

                Set<DeviceSerial> removedMembersSet = entry.getValue();
                for (DeviceSerial removedMember : removedMembersSet) {
                    expandingDevicesMap.put(removedMember, originalGroup);
                }
            }
        }

        Map<GroupIdentifier, AssociatedTopologyElements> expandingGroupsElements = new LinkedHashMap<>(groupIdsToHide.size());
        for (GroupIdentifier groupIdToHide : groupIdsToHide) {
            AssociatedTopologyElements groupElements = model.getAssociatedElements(groupIdToHide);
            expandingGroupsElements.put(groupIdToHide, groupElements);
        }
        // The elements of removed groups have to be read here, before removeGroups and
        // model.removeGroups drop them from the view and the model.
        for (GroupIdentifier groupIdToRemove : groupIdsToRemove) {
            AssociatedTopologyElements groupElements = model.getAssociatedElements(groupIdToRemove);
            expandingGroupsElements.put(groupIdToRemove, groupElements);
        }

        // The devices' associated elements are read before any group update and before the devices
        // are marked EXPANDED.
        AssociatedTopologyElements expandedDevicesAssociatedTopologyElements = model.getAssociatedElements(expandingDevicesMap.keySet());


        // The "previous" map is built from the original groups before addOrUpdateGroups. The map
        // at 258 is built after it, from the updated groups, so the same group id can carry
        // different elements in each.
        Map<GroupIdentifier, AssociatedTopologyElements> previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap = new LinkedHashMap<>();
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {

            GroupIdentifier groupId = entry.getKey();
            if (groupIdsToRemove.contains(groupId)) {

                continue;
            }

            Group2 originalGroup = result.getOriginalUpdatedGroup(groupId);
            if (originalGroup != null && originalGroup.isCollapsed()) {

                AssociatedTopologyElements groupElements = model.getAssociatedElements(groupId);
                previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap.put(groupId, groupElements);
            }
        }

        // Update the edited groups in the model and remove the removed groups.
        model.addOrUpdateGroups(updatedGroupsMap.values(), false);
        // The groups are removed from the view first, while the model still holds them.
        removeGroups(groupIdsToRemove);
        model.removeGroups(groupIdsToRemove);

        Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithRemovedMembersAssociatedElementsMap = new LinkedHashMap<>();
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {

            GroupIdentifier groupId = entry.getKey();
            if (groupIdsToRemove.contains(groupId)) {

                continue;
            }

            Group2 updatedGroup = result.getUpdatedGroup(groupId);
            if (updatedGroup != null && updatedGroup.isCollapsed()) {

                AssociatedTopologyElements groupElements = model.getAssociatedElements(groupId);
                collapsedGroupsWithRemovedMembersAssociatedElementsMap.put(groupId, groupElements);
            }
        }

        // The devices are marked EXPANDED before the start/end steps, so those steps see them as
        // expanded.
        for (DeviceSerial deviceSerial : expandingDevicesMap.keySet()) {
            model.setDeviceCollapsedState(deviceSerial, SystemTopologyModel.CollapsedState.EXPANDED);
        }

        // Start the removing of groups and collapsed group members.
        startRemovingGroupsAndCollapsedGroupMembers(expandingDevicesMap, expandingGroupsElements, expandedDevicesAssociatedTopologyElements,
                previousCollapsedGroupsWithRemovedMembersAssociatedElementsMap, collapsedGroupsWithRemovedMembersAssociatedElementsMap,
                previousCollapsedElements);

        // End the removing of groups and collapsed group members.
        endRemovingGroupsAndCollapsedGroupMembers(groupIdsToHide);
    }

    /**
     * Processes the added groups and collapsed members of an edited collection of topology groups.
     *
     * @param result the result of the given edit on the specified groups
     */
    private void handleGroupEditAddedGroupsAndCollapsedMembers(final GroupsChangedEvent result, final CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {

        // Handle any added groups.
        Set<GroupIdentifier> addedGroupIds = result.getAddedGroupIds();

        Set<Group2> collapsingGroups;
        Map<GroupIdentifier, AssociatedTopologyElements> collapsingGroupsAssociatedElementsMap;
        Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupsWithCollapsingMembersAssociatedElementsMap = new LinkedHashMap<>();

        // With no added groups, immutable empty collections are passed on. The callees receive
        // these and must not add to them.
        if (!addedGroupIds.isEmpty()) {

            collapsingGroups = new LinkedHashSet<>();
            collapsingGroupsAssociatedElementsMap = new LinkedHashMap<>(addedGroupIds.size());

            for (GroupIdentifier addedGroupId : addedGroupIds) {

                Group2 addedGroup = result.getAddedGroup(addedGroupId);
                collapsingGroups.add(addedGroup);

                AssociatedTopologyElements groupElements = model.getAssociatedElements(addedGroupId);
                collapsingGroupsAssociatedElementsMap.put(addedGroupId, groupElements);
            }

        } else {

            collapsingGroups = Collections.emptySet();
            collapsingGroupsAssociatedElementsMap = Collections.emptyMap();
        }

        // Handle any added group members.
        Set<DeviceSerial> devicesToHide = new LinkedHashSet<>();

        Map<GroupIdentifier, ImmutableSet<DeviceSerial>> addedMembersMap = result.getAddedMembersMap();
        Map<GroupIdentifier, Group2> updatedGroupsMap = result.getAddedAndUpdatedGroupsMap();
        for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : addedMembersMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            // Added members of a group that is expanded, or absent from the updated map, are not
            // hidden.
            Group2 updatedGroup = updatedGroupsMap.get(groupId);

            // Only the added members of collapsed groups are hidden.
            if (updatedGroup != null && updatedGroup.isCollapsed()) {
                Set<DeviceSerial> addedMembersSet = entry.getValue();
                devicesToHide.addAll(addedMembersSet);

                // The group's elements are read before addOrUpdateGroup brings its new members
                // into the model.
                AssociatedTopologyElements groupElements = model.getAssociatedElements(groupId);
                collapsedGroupsWithCollapsingMembersAssociatedElementsMap.put(groupId, groupElements);

                // need to preserve old collapsed states if the group was already collapsed
                SystemTopologyModel.CollapsedState groupCollapsedState = model.getGroupCollapsedState(groupId);
                model.addOrUpdateGroup(updatedGroup, false);
                // The state read before the update is written back, so the update cannot change
                // the group's collapsed state.
                model.setGroupCollapsedState(groupId, groupCollapsedState);


            }
        }

        // Start the adding of groups and collapsed group members.
        startAddingGroupsAndCollapsedGroupMembers(collapsingGroups);

        // This is read after startAddingGroupsAndCollapsedGroupMembers has run and after the
        // groups above were updated with their new members.
        AssociatedTopologyElements collapsingDevicesAssociatedTopologyElements = model.getAssociatedElements(devicesToHide);

        // End the adding of groups and collapsed group members.
        endAddingGroupsAndCollapsedGroupMembers(devicesToHide, collapsingDevicesAssociatedTopologyElements,
                collapsedGroupsWithCollapsingMembersAssociatedElementsMap, collapsingGroupsAssociatedElementsMap,
                previousCollapsedElements);
    }

    //==========================================================================
    // Implementation of ModelSubscriber.
    //==========================================================================
    public void update(final ModelEvent event) {
    }

    //==========================================================================
    // Implementation of GroupServiceChangeListener.
    //==========================================================================
    @Override
    public void groupSettingsChanged(GroupsChangedEvent event) {

        // The fast path is taken only when the event carries exactly one op and its update types
        // are exactly {CHANGE_COLLAPSED_STATE}. Any mix of types, or several collapse ops, goes
        // through the general remove-then-add edit path below.
        if (event.getUpdateTypes().equals(EnumSet.of(GroupChangeOp.Type.CHANGE_COLLAPSED_STATE)) && event.getGroupChangeOps().size() == 1) {

            GroupChangeOp groupChangeOp = event.getGroupChangeOps().get(0);
            if (groupChangeOp instanceof CollapsedStateGroupChangeOp) {

                CollapsedStateGroupChangeOp collapsedStateChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
                // With no group changes nothing is redrawn and, unlike the else branch, the event
                // is not passed on to the group service change listeners.
                if (event.hasGroupChanges()) {

                    // Store the added, edited and updated groups.
                    Map<GroupIdentifier, Group2> updatedGroupsMap = event.getAddedAndUpdatedGroupsMap();

                    // The collapsed-elements snapshot and the per-group associated elements are
                    // captured before addOrUpdateGroups, so the removal steps work from the layout
                    // as it was before the new collapsed flags reach the model.
                    CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

                    Map<GroupIdentifier, AssociatedTopologyElements> groupsAssociatedElementsMap = new LinkedHashMap<>();
                    for (GroupIdentifier updatedGroupId : updatedGroupsMap.keySet()) {

                        AssociatedTopologyElements groupElements = model.getAssociatedElements(updatedGroupId);
                        groupsAssociatedElementsMap.put(updatedGroupId, groupElements);
                    }

                    model.addOrUpdateGroups(updatedGroupsMap.values(), false);

                    for (GroupIdentifier updatedGroupId : updatedGroupsMap.keySet()) {
                        Group2 updatedGroup = model.getGroup(updatedGroupId);
                        if (updatedGroup != null) {
                            Set<DeviceSerial> updatedGroupMembers = updatedGroup.getMembers();
                            for (DeviceSerial updatedGroupMember : updatedGroupMembers) {

                                model.getAssociatedElements(updatedGroupMember);
                            }
                        }
                    }

                    if (collapsedStateChangeOp.getNewIsCollapsed()) {

                        // Copying into a HashSet drops the insertion order of the updated groups
                        // map, so the order in which collapsing groups are shown is not fixed.
                        performCollapse(new HashSet<>(updatedGroupsMap.values()), previousCollapsedElements, groupsAssociatedElementsMap);
                    } else {

                        performExpand(updatedGroupsMap, previousCollapsedElements, groupsAssociatedElementsMap);
                    }

                    ((GroupServiceChangeListener) groupServiceChangeListeners.getDispatchingProxy()).groupSettingsChanged(event);
                }
            }

        } else {
            // An update made only of device deletions just refreshes the groups in the model, with
            // the flag set to true. Nothing is collapsed, expanded or repainted, but the event is
            // still propagated.
            if (event.getUpdateTypes().equals(EnumSet.of(GroupChangeOp.Type.DELETE_DEVICE))) {

                Map<GroupIdentifier, Group2> updatedGroupsMap = event.getAddedAndUpdatedGroupsMap();
                model.addOrUpdateGroups(updatedGroupsMap.values(), true);

            } else {

                // Both handlers share this one snapshot taken before either runs. The removal
                // handler changes the model, so the add handler still sees the pre-edit collapsed
                // elements. Removals must run before additions.
                CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();

                // Handle any removed groups and collapsed members.
                handleGroupEditRemovedGroupsAndCollapsedMembers(event, previousCollapsedElements);

                // Handle any added groups and collapsed members.
                handleGroupEditAddedGroupsAndCollapsedMembers(event, previousCollapsedElements);
            }

            // Propagate the event to the subscribed group service change listeners.
            ((GroupServiceChangeListener) groupServiceChangeListeners.getDispatchingProxy()).groupSettingsChanged(event);
        }
    }

    //==========================================================================
    // Inter-device link methods.
    //==========================================================================

    /**
     * Updates the interface id connections and queues a refresh of the inter-device links of the specified devices.
     *
     * @param deviceSerials the device serials to process
     */
    private void processBatchedInterfaceConnectionsUpdates(final Collection<DeviceSerial> deviceSerials) {

        ValidationUtils.checkNull(deviceSerials);

        // Before initialization, updates are dropped, not deferred. Nothing is queued, the
        // connection map is not rebuilt and listeners are not notified.
        if (!isTopologyInitialized || deviceSerials.isEmpty()) {

            return;
        }

        // Compile the interface id connections map only after this instance has been initialized.
        Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = createAllInterfaceIdConnectionMap(monitorModel.getDevicesInterfaceConnectionsMap());
        // The full connection map is rebuilt from every device's interface connections, not only
        // the devices passed in.
        model.setInterfaceIdConnectionPairsMap(ifIdConnectionPairsMap);

        // Queue the inter-device links re-calculation task.
        queueInterDeviceLinksRefreshTask(deviceSerials);

        // Fire the event to monitor model listeners.
        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap = new LinkedHashMap<>();
        for (DeviceSerial deviceSerial : deviceSerials) {

            // A device with no connections gets an empty map, so listeners receive an entry for
            // every requested device and never a null value.
            Map<Integer, InterfaceInfoConnection> ifConnectionsMap = monitorModel.getDevicesInterfaceConnectionsMap().get(deviceSerial);
            changedDeviceIfConnectionsMap.put(deviceSerial, ifConnectionsMap != null ? ifConnectionsMap : Collections.<Integer, InterfaceInfoConnection>emptyMap());
        }
        monitorModelListeners.getDispatchingProxy().interfaceConnectionsChanged(changedDeviceIfConnectionsMap);
    }

    /**
     * Queues a refresh of the inter-device links of the specified device.
     *
     * @param deviceSerial  the device serial to process
     */
    private void queueInterDeviceLinksRefreshTask(final DeviceSerial deviceSerial) {

        ValidationUtils.checkNull(deviceSerial);
        // The single device is wrapped in a one-element list and queued the same way as a batch.
        queueInterDeviceLinksRefreshTask(Collections.singletonList(deviceSerial));
    }

    /**
     * Queues a refresh of the inter-device links of the specified devices.
     *
     * @param deviceSerials the device serials to process
     */
    private void queueInterDeviceLinksRefreshTask(final Collection<DeviceSerial> deviceSerials) {

        ValidationUtils.checkNull(deviceSerials);

        interDeviceLinkBatchingProcessor.accept(deviceSerials);
    }

    /**
     * Updates the inter-device links of the queued devices and redraws them in the topologies.
     *
     * @param queuedDevices the device serials to process
     */
    private void processQueuedInterDeviceLinksRefreshTasks(final Collection<DeviceSerial> queuedDevices) {

        ValidationUtils.checkNull(queuedDevices);

        // This applies the same initialization gate as the batched connection updates, so
        // refreshes that arrive early are discarded.
        if (!isTopologyInitialized || queuedDevices.isEmpty()) {

            return;
        }

        // The start time is 0 when debug logging is off, which avoids the clock call.
        final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        try {
            Map<DeviceSerial, List<InterDeviceTrunkLink>> devicesTrunkLinksMap = new LinkedHashMap<>();
            List<InterDeviceTrunkLink> newDeviceTrunkLinks = new ArrayList<>();
            // A device with no trunk links is left out of both the map and the new-link list.
            for (DeviceSerial queuedDevice : queuedDevices) {
                List<InterDeviceTrunkLink> newTrunkLinks = createDeviceTrunkLinks(queuedDevice);
                if (!newTrunkLinks.isEmpty()) {
                    devicesTrunkLinksMap.put(queuedDevice, newTrunkLinks);
                    newDeviceTrunkLinks.addAll(newTrunkLinks);
                }
            }

            // The model returns the links it replaced, so each topology can remove the old ones
            // and draw the new ones in one pass.
            List<InterDeviceTrunkLink> previousDeviceTrunkLinks = model.setInterDeviceTrunkLinks(devicesTrunkLinksMap);

            boolean needsRepaint = false;
            for (NetworkTopology topology : getTopologies()) {
                // The non-short-circuit |= makes every topology redraw even after one has reported
                // a change. For example, false then true gives a repaint.
                needsRepaint |= topology.redrawInterDeviceLinks(previousDeviceTrunkLinks, newDeviceTrunkLinks);
            }

            if (needsRepaint) {
                repaint();
            }
        } catch (IllegalStateException e) {
            LOGGER.error("", e);
        } finally {
            if (!queuedDevices.isEmpty()) {
                logTimeDuration(debugStartTime, () -> "Inter-device links refreshed for " + queuedDevices.size() + " devices: " + queuedDevices);
            }
        }
    }

    public void setGroupAutoCollapseThreshold() {

        // The threshold is the current zoom scale of the VIEW layer. For example, a view zoomed to
        // half size stores 0.5.
        double groupAutoCollapseThreshold = getTopologyInstance().getView().getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();
        model.setGroupAutoCollapseThreshold(groupAutoCollapseThreshold);
    }
}
