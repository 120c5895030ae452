package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.BaseTopologyController;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SystemTopologyController extends BaseTopologyController<NetworkTopology> implements ModelSubscriber, GroupServiceChangeListener {

  //////////////////////////////////////////////////////////////////////////////
  //
  // Static fields.
  //
  //////////////////////////////////////////////////////////////////////////////

  private static final Logger LOGGER = LogManager.getLogger();

  //////////////////////////////////////////////////////////////////////////////
  //
  // Instance fields.
  //
  //////////////////////////////////////////////////////////////////////////////

  private final SystemTopologyModel model = new SystemTopologyModel();
  protected final SdfConfigManager configManager;
  private final ThreadManager threadManager;
  private volatile FutureTask<Void> subnetCleanupTask = null;
  private final TabularInterfaceSatelliteLayout subnetLayout;
  private NetworkTopology interfaceLayoutTopology;

  /**
   * Removes a device from every view and from the model. Both arguments must be non-null. Order
   * matters: the device's edges are hidden against previousCollapsedElements, the state the views
   * were drawn with. Only then is the model updated. Groups that shared elements with the device
   * are then refreshed against the new collapsed state.
   */
  private void removeDevice(DeviceSerial deviceSerial, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(previousCollapsedElements);
    LOGGER.debug("Removing device {}", deviceSerial::getSerialString);

    // Captured before model.removeDevice, so the device's shared GNOs, merged clouds and subnets
    // are still known below.
    AssociatedTopologyElements deviceElements = model.getAssociatedElements(deviceSerial);

    // Remove previous device edges and position;
    if (!previousCollapsedElements.isCollapsedTopologyObject(deviceSerial)) {
      hideDevice(deviceSerial, previousCollapsedElements, true);
    } else {
      // Remove device links if it is contained in a collapsed group.
      GroupIdentifier containingGroupId = previousCollapsedElements.getAssociatedGroup(deviceSerial);
      // A device inside a collapsed group has no vertex of its own, so only the group's shared
      // edges are dropped here. They are restored at the end of this method.
      AssociatedTopologyElements groupElements = model.getAssociatedElements(containingGroupId);
      removeNonExclusiveEdges(groupElements, previousCollapsedElements);
    }

    // Read while the model still holds the device.
    Set<InterfaceId> interfaceIds = model.getDeviceSelectedInterfaces(deviceSerial);
    interfaceLayoutTopology.removeDeviceInvalidate(deviceSerial);

    for (InterfaceId interfaceId : interfaceIds) {
      interfaceLayoutTopology.removeInterface(interfaceId);
    }

    model.removeDevice(deviceSerial);
    CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();
    // A LinkedHashSet handles a group reached through several shared elements only once, in the
    // order it was found.
    Set<GroupIdentifier> groupIdsToRemoveExclusiveElements = new LinkedHashSet<>();

    Set<GenericNetworkObjectId> nonExclusiveGnos = deviceElements.getNonExclusiveGnos();
    for (GenericNetworkObjectId nonExclusiveGno : nonExclusiveGnos) {
      GroupIdentifier groupId = collapsedElements.getAssociatedGroup(nonExclusiveGno);
      if (groupId != null) {
        groupIdsToRemoveExclusiveElements.add(groupId);
      }
    }

    Set<GenericNetworkObjectId> nonExclusiveMergedClouds = deviceElements.getNonExclusiveMergedCloudGnos();
    for (GenericNetworkObjectId nonExclusiveMergedCloud : nonExclusiveMergedClouds) {
      GroupIdentifier groupId = collapsedElements.getAssociatedGroup(nonExclusiveMergedCloud);
      if (groupId != null) {
        groupIdsToRemoveExclusiveElements.add(groupId);
      }
    }

    Set<Ipv4Subnet> nonExclusiveSubnets = deviceElements.getNonExclusiveSubnets();
    for (Ipv4Subnet nonExclusiveSubnet : nonExclusiveSubnets) {
      GroupIdentifier groupId = collapsedElements.getAssociatedGroup(nonExclusiveSubnet);
      if (groupId != null) {
        groupIdsToRemoveExclusiveElements.add(groupId);
      }
    }

    for (GroupIdentifier groupIdToRemoveExclusiveElements : groupIdsToRemoveExclusiveElements) {
      AssociatedTopologyElements groupElements = model.getAssociatedElements(groupIdToRemoveExclusiveElements);
      // Exclusive elements are removed using the previous collapsed state, because that is what is
      // currently drawn.
      removeExclusiveElements(groupElements, previousCollapsedElements);
    }

    removeAllInterDeviceLinks(deviceSerial, true);
    restoreExclusiveElements(deviceElements);

    // Looked up in the previous state because the model no longer holds the device.
    GroupIdentifier containingGroupId = previousCollapsedElements.getAssociatedGroup(deviceSerial);
    if (containingGroupId != null) {
      AssociatedTopologyElements groupElements = model.getAssociatedElements(containingGroupId);
      restoreNonExclusiveEdges(groupElements);

      redrawInterDeviceLinks(containingGroupId);
    }
  }

  /**
   * The task waits 30 s (30 * 1000 ms) before cleaning up. A reschedule within that window cancels
   * it, so a burst of updates ends in one cleanup. An interrupt during the wait ends the task
   * without cleaning up.
   */
  private FutureTask<Void> createSubnetLayoutCleanupTask() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          Thread.currentThread().sleep(30 * 1000);
          subnetLayout.cleanUp(monitorModel, configManager);
        } catch (InterruptedException e) {}
      }
    };
    return new FutureTask<>(runnable, null);
  }

  /**
   * Only the most recently scheduled task gets to run its cleanup; any pending one is cancelled
   * with an interrupt first.
   */
  private void scheduleSubnetLayoutCleanupTask() {
    if (subnetCleanupTask != null) {
      subnetCleanupTask.cancel(true);
      subnetCleanupTask = null;
    }

    subnetCleanupTask = createSubnetLayoutCleanupTask();
    threadManager.performInThread(subnetCleanupTask, "SubnetLayoutCleanupTask");
  }

  /**
   * Works in two passes around model.addOrUpdateDevices. The first pass compares each device's old
   * and new interface maps and hides what went away, while the model still describes the drawn
   * state. The second pass shows added or changed interfaces against the new collapsed state. Null
   * or empty input does nothing. Every device must already be in the model, since the old device
   * model is used without a null check.
   */
  private void updateDevices(Collection<TopologyDeviceModel> devices) {
    if (devices == null || devices.isEmpty()) {
      return;
    }

    long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
    Map<DeviceSerial, InterfaceId> oldOtherVlansInterfaceIdMap = new LinkedHashMap<>();
    Map<DeviceSerial, Set<InterfaceId>> addedOrUpdatedInterfacesMap = new LinkedHashMap<>();
    Map<DeviceSerial, Set<InterfaceId>> removedInterfacesMap = null;
    Map<DeviceSerial, TopologyDeviceModel> oldDeviceModelMap = new LinkedHashMap<>();
    // Snapshot taken before the update. Hiding in the first pass and the later check for elements
    // that stopped being collapsed both need the prior state.
    CollapsedGroupsAssociatedTopologyElements previousCollapsedElements = model.getAllCollapsedGroupElements();
    Map<Ipv4Subnet, Set<InterfaceId>> subnetsWithLostAssociationsMap = new LinkedHashMap<>();

    for (TopologyDeviceModel device : devices) {
      DeviceSerial deviceSerial = device.getDeviceSerial();
      TopologyDeviceModel oldDeviceModel = model.getDeviceModel(deviceSerial);
      oldDeviceModelMap.put(deviceSerial, oldDeviceModel);

      Map<InterfaceId, TopologyInterfaceModel> oldInterfaceModelMap = oldDeviceModel.getInterfaceMap();
      Map<InterfaceId, TopologyInterfaceModel> newInterfaceModelMap = device.getInterfaceMap();

      // Find interfaces that were removed due to updated.
      Set<InterfaceId> removedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(oldInterfaceModelMap.keySet(), newInterfaceModelMap.keySet()));

      // Find interfaces that were added due to updated.
      Set<InterfaceId> addedOrUpdatedInterfaces = new LinkedHashSet<>(CollectionUtils.setDifference(newInterfaceModelMap.keySet(), oldInterfaceModelMap.keySet()));

      // Find interfaces that changed selection.
      Set<InterfaceId> sameInterfaces = CollectionUtils.setIntersection(oldInterfaceModelMap.keySet(), newInterfaceModelMap.keySet());
      for (InterfaceId sameInterface : sameInterfaces) {
        TopologyInterfaceModel oldInterface = oldInterfaceModelMap.get(sameInterface);
        TopologyInterfaceModel newInterface = newInterfaceModelMap.get(sameInterface);
        // A selected interface whose model changed is hidden without leaving the layout (false)
        // and shown again in the second pass. If it changed and is now deselected, it falls
        // through to the removal branch.
        if (!oldInterface.equals(newInterface) && newInterface.isSelected()) {
          addedOrUpdatedInterfaces.add(sameInterface);
          hideInterface(sameInterface, previousCollapsedElements, false);
        } else if (oldInterface.isSelected() && !newInterface.isSelected()) {
          removedInterfaces.add(oldInterface.getInterfaceId());
        } else if (!oldInterface.isSelected() && newInterface.isSelected()) {
          addedOrUpdatedInterfaces.add(sameInterface);
        }

        // A lost subnet is only recorded here. Its edges are dropped once all devices are scanned
        // and it is known whether any interface still uses it.
        if (oldInterface.hasSubnet() && !newInterface.hasSubnet()) {
          Ipv4Subnet subnet = oldInterface.getSubnet();
          if (model.isExclusiveSubnet(sameInterface, subnet)) {
            this.subnetLayout.cleanUpSubnets(Collections.singleton(subnet));
          }

          Set<InterfaceId> disassociatedInterfaces = subnetsWithLostAssociationsMap.get(subnet);
          if (disassociatedInterfaces == null) {
            disassociatedInterfaces = new HashSet<>();
            subnetsWithLostAssociationsMap.put(subnet, disassociatedInterfaces);
          }
          disassociatedInterfaces.add(sameInterface);
        }
      }

      addedOrUpdatedInterfacesMap.put(deviceSerial, addedOrUpdatedInterfaces);

      for (InterfaceId removedInterface : removedInterfaces) {
        hideInterface(removedInterface, previousCollapsedElements, true);
      }

      // The "Other VLANs" aggregate is read before the update so the second pass can compare it
      // with the new one.
      InterfaceId otherVlansInterfaceId = new InterfaceId(deviceSerial, "Other VLANs");
      InterfaceId oldOtherVlansInterfaceId = model.getDeviceInterface(otherVlansInterfaceId);
      oldOtherVlansInterfaceIdMap.put(deviceSerial, oldOtherVlansInterfaceId);
    }

    // Remove edges for subnets that have no associated interfaces left.
    for (Map.Entry<Ipv4Subnet, Set<InterfaceId>> entry : subnetsWithLostAssociationsMap.entrySet()) {
      Ipv4Subnet subnet = entry.getKey();
      Set<InterfaceId> disassociatedInterfaces = entry.getValue();
      // Example: a subnet on interfaces {a, b}. If both lost it in this batch, the set becomes
      // empty and the subnet is hidden. If only a lost it, b keeps it on screen.
      Set<InterfaceId> subnetInterfaces = model.getAssociatedInterfaces(subnet);
      subnetInterfaces.removeAll(disassociatedInterfaces);
      if (subnetInterfaces.isEmpty()) { // Subnet is safe to remove.
        removeSubnetEdges(subnet, previousCollapsedElements);
        hideSubnet(subnet);
      }
    }


    model.addOrUpdateDevices(devices);
    CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

    // A lost subnet that now belongs to a collapsed group is hidden too, since the group stands in
    // for it.
    for (Ipv4Subnet subnet : subnetsWithLostAssociationsMap.keySet()) {
      if (collapsedElements.isCollapsedTopologyObject(subnet)) {
        removeSubnetEdges(subnet, previousCollapsedElements);
        hideSubnet(subnet);
      }
    }

    for (TopologyDeviceModel device : devices) {
      DeviceSerial deviceSerial = device.getDeviceSerial();
      InterfaceId otherVlansInterfaceId = new InterfaceId(deviceSerial, "Other VLANs");
      InterfaceId oldOtherVlansInterfaceId = oldOtherVlansInterfaceIdMap.get(deviceSerial);
      InterfaceId newOtherVlansInterfaceId = model.getDeviceInterface(otherVlansInterfaceId);
      Set<InterfaceId> addedOrUpdatedInterfaces = addedOrUpdatedInterfacesMap.get(deviceSerial);
      // There are three cases. An aggregate that appeared is shown. One that vanished is removed.
      // One whose type or members changed is hidden and shown again.
      if (oldOtherVlansInterfaceId == null && newOtherVlansInterfaceId != null) {
        addedOrUpdatedInterfaces.add(newOtherVlansInterfaceId);
      } else if (oldOtherVlansInterfaceId != null && newOtherVlansInterfaceId == null) {
        hideInterface(oldOtherVlansInterfaceId, previousCollapsedElements, true);
      } else if (oldOtherVlansInterfaceId != null && newOtherVlansInterfaceId != null) {
        // The model is expected to return an AggregateInterfaceId for this id. Any other type
        // throws ClassCastException here.
        AggregateInterfaceId oldOtherVlans = (AggregateInterfaceId) oldOtherVlansInterfaceId;
        AggregateInterfaceId newOtherVlans = (AggregateInterfaceId) newOtherVlansInterfaceId;
        if (oldOtherVlans.getType() != newOtherVlans.getType() || !oldOtherVlans.getAggregateInterfaces().equals(newOtherVlans.getAggregateInterfaces())) {
          addedOrUpdatedInterfaces.add(newOtherVlansInterfaceId);
          hideInterface(oldOtherVlansInterfaceId, previousCollapsedElements, false);
        }
      }

      if (collapsedElements.isCollapsedTopologyObject(deviceSerial)) {
        GroupIdentifier containingGroupId = collapsedElements.getAssociatedGroup(deviceSerial);
        AssociatedTopologyElements groupElements = model.getAssociatedElements(containingGroupId);
        removeExclusiveElements(groupElements, collapsedElements);
      }

      // After Collections.sort below, the natural order of InterfaceId decides the display order.
      final LinkedList<InterfaceId> sortedAddedOrUpdatedInterfaces = TopologyUtils.getSortedInterfaces2(monitorModel, addedOrUpdatedInterfaces);

      // Sort the interfaces before showing them.
      Collections.sort(sortedAddedOrUpdatedInterfaces);

      for (InterfaceId addedOrUpdatedInterface : sortedAddedOrUpdatedInterfaces) {
        // The id held by the model is shown, which may differ from the lookup key.
        InterfaceId modelInterfaceId = model.getDeviceInterface(addedOrUpdatedInterface);
        showInterface(modelInterfaceId, true);
      }

      TopologyDeviceModel oldDeviceModel = oldDeviceModelMap.get(deviceSerial);
      // Bounds are refreshed only when the interface count changes. A change that keeps the count
      // leaves the stored bounds as they are.
      if (oldDeviceModel.getInterfaceMap().size() != device.getInterfaceMap().size()) {
        updateDeviceBounds(deviceSerial);
      }

      redrawPortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));

      // Show the subnets that are no longer collapsed.
      Set<Object> uncollapsedElements = CollectionUtils.setDifference(previousCollapsedElements.getCollapsedElements(), collapsedElements.getCollapsedElements());
      for (Object uncollapsedElement : uncollapsedElements) {
        // Just focus on subnets.
        if (uncollapsedElement instanceof Ipv4Subnet) {
          Ipv4Subnet subnet = (Ipv4Subnet) uncollapsedElement;

          // A remapped subnet is drawn as the GNO it maps to. Edges are added in every case.
          final Object remappedSubnet = model.getRemappedElement(uncollapsedElement);
          if (remappedSubnet.equals(subnet)) {
            showSubnet(subnet);
          } else if (remappedSubnet instanceof GenericNetworkObjectId) {
            showGno((GenericNetworkObjectId) remappedSubnet);
          }

          Set<InterfaceIdBandwidthWrapper> associatedInterfaces = model.getAssociatedInterfacesBw(subnet);
          for (InterfaceIdBandwidthWrapper ifIdBwWrapper : associatedInterfaces) {
            addRemappedSubnetEdge(subnet, ifIdBwWrapper);
          }
        }
      }
    }

  }

  private void updateDevice(TopologyDeviceModel device) {
    if (device == null) {
      return;
    }

    updateDevices(Collections.singletonList(device));
  }

  /**
   * Bounds come from the interface layout topology. When none are known, the model keeps its old
   * bounds.
   */
  public void updateDeviceBounds(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    Rectangle2D deviceBounds = interfaceLayoutTopology.getVertexBounds(deviceSerial);

    if (deviceBounds != null) {
      model.updateDeviceBounds(deviceSerial, deviceBounds);
    }
  }

  /**
   * Drops override interfaces whose name no longer resolves to an ifIndex on the router. Without
   * override settings, router or interface configuration, nothing changes. The new set is written
   * on a background thread.
   */
  private void validateSubnetOverrideInterfaces(final DeviceSerial deviceSerial) {
    SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
    Set<InterfaceId> subnetOverrideInterfaces = subnetOverrideSettings.getSubnetOverrideInterfaces(deviceSerial);
    if (subnetOverrideInterfaces == null || subnetOverrideInterfaces.isEmpty()) {
      return;
    }

    RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
    InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
    if (ifConfig != null) {
      boolean changed = false;

      // Copied so that iterator.remove never alters the set returned by the settings.
      subnetOverrideInterfaces = new HashSet<>(subnetOverrideInterfaces);
      Iterator<InterfaceId> iterator = subnetOverrideInterfaces.iterator();
      while (iterator.hasNext()) {
        InterfaceId interfaceId = iterator.next();
        String interfaceName = interfaceId.getInterfaceName();

        Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);
        if (ifIndex == null) {
          changed = true;
          iterator.remove();
        }
      }

      if (changed) {
        // Final copy for capture by the anonymous Runnable.
        final Set<InterfaceId> subnetOverrideInterfacesFinal = subnetOverrideInterfaces;
        ThreadManager threadManager = getClientServices().getThreadManager();
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            configManager.setSubnetOverrideInterfaces(deviceSerial, subnetOverrideInterfacesFinal);
          }
        };
        threadManager.performInThread(runnable, "Subnet override settings change operation");
      }
    }
  }

  public void updateAllDeviceBounds() {
    Set<DeviceSerial> allDevices = model.getAllDeviceSerials();
    for (DeviceSerial device : allDevices) {
      updateDeviceBounds(device);
    }
  }

  public void resetLayout() {
    model.resetLayout();
  }

  /**
   * A subnet vertex is shown only when the subnet is exclusive to this interface and
   * getRemappedElement returns the same object. The edge is added either way.
   */
  private void showInterfaceEdges(InterfaceId interfaceId) {
    if (interfaceId == null || !model.hasAssociatedSubnet(interfaceId)) {
      return;
    }

    Ipv4Subnet subnet = model.getAssociatedSubnet(interfaceId);
    Object remappedSubnet = model.getRemappedElement(subnet);
    if (remappedSubnet == subnet && model.isExclusiveSubnet(interfaceId, subnet)) {
      // Exclusive subnet.
      showSubnet(subnet);
    }

    InterfaceIdBandwidthWrapper ifIdBwWrapper = model.getInterfaceBandwithWrapperForSubnet(subnet, interfaceId);
    addRemappedSubnetEdge(subnet, ifIdBwWrapper);
  }

  /**
   * isAdd also places the interface in the layout topology. A collapsed interface gets no vertex
   * in the views, but its subnet edges are still handled.
   */
  private void showInterface(InterfaceId interfaceId, boolean isAdd) {
    if (interfaceId != null) {
      CollapsedGroupsAssociatedTopologyElements collapsedElements = model.getAllCollapsedGroupElements();

      if (isAdd) {
        interfaceLayoutTopology.addInterface(interfaceId);
      }

      if (!collapsedElements.isCollapsedTopologyObject(interfaceId)) {
        for (NetworkTopology topology : getTopologies()) {
          topology.addInterface(interfaceId);
        }
      }

      showInterfaceEdges(interfaceId);
    }
  }

  private void hideInterfaceEdges(InterfaceId interfaceId, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements) {
    if (interfaceId == null || !model.hasAssociatedSubnet(interfaceId)) {
      return;
    }

    Ipv4Subnet subnet = model.getAssociatedSubnet(interfaceId);
    Object remappedSubnet = model.getRemappedElement(subnet);
    if (remappedSubnet != subnet && model.isExclusiveSubnet(interfaceId, subnet)) {
      // Exclusive subnet.
      removeSubnetEdges(subnet, previousCollapsedElements);
      hideSubnet(subnet);
    } else {
      removeRemappedSubnetEdge(subnet, interfaceId, previousCollapsedElements);

      // Hide orphan subnet exclusively owned by interface.
      if (model.isExclusiveSubnet(interfaceId, subnet)) {
        hideSubnet(subnet);
      }
    }
  }

  /**
   * Edges are hidden first, while the interface is still in the views. Only a removal (isRemoval)
   * also drops it from the layout and cleans up its exclusive subnet's layout. Pass false when the
   * interface will be shown again.
   */
  private void hideInterface(InterfaceId interfaceId, CollapsedGroupsAssociatedTopologyElements previousCollapsedElements, boolean isRemoval) {
    if (interfaceId != null) {
      hideInterfaceEdges(interfaceId, previousCollapsedElements);

      for (NetworkTopology topology : getTopologies()) {
        topology.setVertexSelected(interfaceId, false);
        topology.removeInterface(interfaceId);
      }

      if (isRemoval) {
        interfaceLayoutTopology.removeInterface(interfaceId);

        Ipv4Subnet subnet = model.getAssociatedSubnet(interfaceId);
        if (subnet != null && model.isExclusiveSubnet(interfaceId, subnet)) {
          this.subnetLayout.cleanUpSubnets(Collections.singleton(subnet));
        }
      }
    }
  }

}
