/*
 * Holds an immutable snapshot of collapsed topology elements: device serials, devices with
 * external subnets, IPv4 subnets, generic object ids, and a map from element to group identifier.
 * The constructor copies each non-empty input into a new collection wrapped read-only and turns
 * null or empty inputs into empty collections. As a result, getters never return null, and later
 * changes to the caller's collections do not show through.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate.model;

import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class CollapsedTopologyElements {
   /**
    * Each set is copied into a LinkedHashSet, so it keeps the caller's iteration order.
    */
   private final Set<DeviceSerial> collapsedDevices;
   private final Set<DeviceSerial> collapsedDevicesWithExternalSubnets;
   private final Set<Ipv4Subnet> collapsedSubnets;
   private final Set<GenericNetworkObjectId> collapsedGnoIds;
   /**
    * Keys are plain Objects because devices, subnets and ids share one map. The copy is a HashMap,
    * so the caller's entry order is not kept.
    */
   private final Map<Object, GroupIdentifier> elementToGroupMap;

   public CollapsedTopologyElements(Set<DeviceSerial> collapsedDevices,
                                    Set<DeviceSerial> collapsedDevicesWithExternalSubnets,
                                    Set<Ipv4Subnet> collapsedSubnets,
                                    Set<GenericNetworkObjectId> collapsedGnoIds,
                                    Map<Object, GroupIdentifier> elementToGroupMap) {

      // For example, a null input becomes an empty set, and a set {a, b} becomes a read-only copy
      // iterating a, then b.
      if ((collapsedDevices == null) || collapsedDevices.isEmpty()) {
         this.collapsedDevices = Collections.emptySet();
      } else {
         this.collapsedDevices = Collections.unmodifiableSet(new LinkedHashSet<>(collapsedDevices));
      }
      if ((collapsedDevicesWithExternalSubnets == null) || collapsedDevicesWithExternalSubnets.isEmpty()) {
         this.collapsedDevicesWithExternalSubnets = Collections.emptySet();
      } else {
         this.collapsedDevicesWithExternalSubnets = Collections.unmodifiableSet(new LinkedHashSet<>(collapsedDevicesWithExternalSubnets));
      }
      if ((collapsedSubnets == null) || collapsedSubnets.isEmpty()) {
         this.collapsedSubnets = Collections.emptySet();
      } else {
         this.collapsedSubnets = Collections.unmodifiableSet(new LinkedHashSet<>(collapsedSubnets));
      }
      if ((collapsedGnoIds == null) || collapsedGnoIds.isEmpty()) {
         this.collapsedGnoIds = Collections.emptySet();
      } else {
         this.collapsedGnoIds = Collections.unmodifiableSet(new LinkedHashSet<>(collapsedGnoIds));
      }
      if ((elementToGroupMap == null) || elementToGroupMap.isEmpty()) {
         this.elementToGroupMap = Collections.emptyMap();
      } else {
         this.elementToGroupMap = Collections.unmodifiableMap(new HashMap<>(elementToGroupMap));
      }
   }

   /**
    * Every getter returns a read-only view, so calling add or remove on the result throws
    * UnsupportedOperationException.
    */
   public Set<DeviceSerial> getCollapsedDevices() {
      return collapsedDevices;
   }

   public Set<DeviceSerial> getCollapsedDevicesWithExternalSubnets() {
      return collapsedDevicesWithExternalSubnets;
   }

   public Set<Ipv4Subnet> getCollapsedSubnets() {
      return collapsedSubnets;
   }

   public Set<GenericNetworkObjectId> getCollapsedGnoIds() {
      return collapsedGnoIds;
   }

   public Map<Object, GroupIdentifier> getElementToGroupMap() {
      return elementToGroupMap;
   }
}
