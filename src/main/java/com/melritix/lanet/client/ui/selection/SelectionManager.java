/*
 * Holds the UI's current selection: the home view, a device, an interface or VLAN, or a group.
 * Each select method builds a SelectionManagerEvent and passes it to the inherited select. Device
 * and interface selections first look up the device's system name from the config manager. If that
 * name is unknown, nothing is selected and no error is raised. The shouldSelect override checks
 * each event against current config and group data before it is accepted.
 */
package com.melritix.lanet.client.ui.selection;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages the current selection which is a router, an interface, a VLAN, a group...
 */
public final class SelectionManager extends BasicSelectionContext<SelectionManagerEvent> {
   /**
    * Source of device serials, device info and device settings, used both to name devices and to
    * validate selections.
    */
   private final SdfConfigManager configManager;
   /**
    * Used only to check that a selected group exists.
    */
   private final ClientGroupService groupService;

   /**
    * Both collaborators are required, and a null argument fails immediately.
    */
   public SelectionManager(SdfConfigManager configManager, ClientGroupService groupService) {
      if (configManager == null) {
         throw new IllegalArgumentException("configManager is null");
      }
      if (groupService == null) {
         throw new IllegalArgumentException("groupController is null");
      }

      this.configManager = configManager;
      this.groupService = groupService;
   }

   /**
    * Select the main view
    */
   public void selectHome() {
      // A HOME event carries no serial, name, interface or group, which the event constructor
      // allows.
      select(new SelectionManagerEvent(SelectionType.HOME, null, null, null, null));
   }

   /**
    * Select a device
    */
   public void selectDevice(DeviceSerial deviceSerial) {
      if (deviceSerial == null) {
         throw new IllegalArgumentException("deviceSerial is null");
      }

      // The system name becomes the event's router name. When no device info exists, the call
      // silently does nothing, which also avoids the event constructor's null check.
      final String systemName = getSystemName(deviceSerial);
      if (systemName != null) {
         select(new SelectionManagerEvent(SelectionType.DEVICE, deviceSerial, systemName, null, null));
      }
   }

   /**
    * Select a router
    */
   public void selectRouter(DeviceSerial deviceSerial) {
      if (deviceSerial == null) {
         throw new IllegalArgumentException("deviceSerial is null");
      }

      final String systemName = getSystemName(deviceSerial);
      if (systemName != null) {
         // Produces the same DEVICE event as selectDevice.
         select(new SelectionManagerEvent(SelectionType.DEVICE, deviceSerial, systemName, null, null));
      }
   }

   /**
    * Select an interface or a VLAN
    */
   public void selectInterface(InterfaceId interfaceId) {
      if (interfaceId == null) {
         throw new IllegalArgumentException("interfaceId is null");
      }

      // The interface's owning device supplies the serial and system name for the event.
      final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

      final String systemName = getSystemName(deviceSerial);
      if (systemName != null) {
         select(new SelectionManagerEvent(SelectionType.INTERFACE, deviceSerial, systemName, interfaceId.getInterfaceName(), null));
      }
   }

   /**
    * Select a group
    */
   public void selectGroup(GroupIdentifier groupId) {
      if (groupId == null) {
         throw new IllegalArgumentException("groupId is null");
      }

      // Group existence is not checked here but later in shouldSelect.
      select(new SelectionManagerEvent(SelectionType.GROUP, null, null, null, groupId));
   }

   /**
    * Validates an event by type against the current configuration.
    */
   @Override
   protected boolean shouldSelect(SelectionManagerEvent event) {
      switch (event.getType()) {
         case DEVICE: {
            final DeviceSerial serial = event.getDeviceSerial();
            // A device is accepted only if its serial is among the config manager's known devices.
            return configManager.getDeviceSerials().contains(serial);
         }
         case INTERFACE: {
            final DeviceSerial serial = event.getDeviceSerial();
            final String interfaceName = event.getInterfaceName();

            final DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
            if (deviceSettings == null) {
               return false;
            }
            // A new set is built so the VLAN names added below do not change the settings' own
            // collection.
            final Set<String> interfaceNames = new HashSet<String>(deviceSettings.getSelectedInterfaceNames());
            // Each selected VLAN index becomes its standard VLAN name. The interface name must be
            // a selected interface, a selected VLAN or the "VLANs" pseudo-name.
            for (final int vlanIndex : deviceSettings.getSelectedVlanIndexes()) {
               interfaceNames.add(LanUtils.getStandardVlanName(vlanIndex));
            }
            // Also accept the "VLANs" pseudo-interface name.
            interfaceNames.add("VLANs");

            return (deviceSettings != null && interfaceNames.contains(interfaceName));
         }
         case GROUP: {
            final GroupIdentifier groupId = event.getGroupId();
            return groupService.hasGroup(groupId);
         }
         // HOME and the TOPOLOGY_* types are accepted without any check.
         default: {
            return true;
         }
      }
   }

   /**
    * Returns null when the config manager has no device info for the serial.
    */
   private String getSystemName(final DeviceSerial deviceSerial) {
      if (deviceSerial == null) {
         throw new IllegalArgumentException("deviceSerial is null");
      }

      final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
      return deviceInfo != null ? deviceInfo.getSystemName() : null;
   }
}
