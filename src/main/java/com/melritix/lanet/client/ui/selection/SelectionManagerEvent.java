/*
 * Immutable value describing one selection: its type plus an optional device serial, router name,
 * interface name and group id. The constructor enforces the fields each type needs. Equality and
 * hashing cover all five fields, so two events for the same target compare equal.
 */
package com.melritix.lanet.client.ui.selection;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SelectionManagerEvent {
   private final SelectionType type;
   private final DeviceSerial deviceSerial;
   private final String routerName;
   private final String interfaceName;
   private final GroupIdentifier groupId;

   /**
    * DEVICE needs a serial and a router name, INTERFACE also needs an interface name, and GROUP
    * needs a group id. HOME and the TOPOLOGY_* types need nothing. Fields a type does not need are
    * stored as given, not rejected.
    */
   public SelectionManagerEvent(SelectionType type, DeviceSerial deviceSerial, String routerName, String interfaceName, GroupIdentifier groupId) {
      if (type == null) throw new IllegalArgumentException("type is null");

      switch (type) {
         case DEVICE:
            if (deviceSerial == null) throw new IllegalArgumentException("deviceSerial is null");
            if (routerName == null) throw new IllegalArgumentException("routerName is null");
            break;
         case INTERFACE:
            if (deviceSerial == null) throw new IllegalArgumentException("deviceSerial is null");
            if (routerName == null) throw new IllegalArgumentException("routerName is null");
            if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
            break;
         case GROUP:
            if (groupId == null) throw new IllegalArgumentException("groupId is null");
            break;
         case HOME:
            break;
      }

      this.type = type;
      this.deviceSerial = deviceSerial;
      this.routerName = routerName;
      this.interfaceName = interfaceName;
      this.groupId = groupId;
   }

   public SelectionType getType() {
      return type;
   }

   public DeviceSerial getDeviceSerial() {
      return deviceSerial;
   }

   public String getRouterName() {
      return routerName;
   }

   public String getInterfaceName() {
      return interfaceName;
   }

   public GroupIdentifier getGroupId() {
      return groupId;
   }

   /**
    * The group is shown by its id string, or null when absent.
    */
   public String toString() {
      return "SelectionManagerEvent[" +
              "," +
              "type=" +
              type +
              "," +
              "deviceSerial=" +
              deviceSerial +
              "," +
              "routerName=" +
              routerName +
              "," +
              "interfaceName=" +
              interfaceName +
              "," +
              "groupBean=" +
              (groupId != null ? groupId.getIdString() : null) +
              "]";
   }

   /**
    * All five fields are compared with Objects.equals, so null fields compare equal to each other.
    */
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SelectionManagerEvent)) return false;

      final SelectionManagerEvent sme = (SelectionManagerEvent) o;

      return Objects.equals(type, sme.type) &&
              Objects.equals(deviceSerial, sme.deviceSerial) &&
              Objects.equals(routerName, sme.routerName) &&
              Objects.equals(interfaceName, sme.interfaceName) &&
              Objects.equals(groupId, sme.groupId);
   }

   /**
    * XOR of the field hashes is consistent with equals. Null fields contribute 0 through
    * Objects.hashCode.
    */
   public int hashCode() {
      return Objects.hashCode(type) ^
              Objects.hashCode(deviceSerial) ^
              Objects.hashCode(routerName) ^
              Objects.hashCode(interfaceName) ^
              Objects.hashCode(groupId);
   }
}
