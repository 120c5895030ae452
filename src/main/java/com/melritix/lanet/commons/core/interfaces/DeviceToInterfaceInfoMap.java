/*
 * Holds an immutable snapshot of interface info maps per device, keyed two ways: by DeviceSerial
 * and by the ExporterId derived from each serial. The nested Builder collects serial-to-map pairs
 * and hands them to the private constructor. That constructor builds the exporter-ID view and an
 * emptiness flag in one pass, so both stay consistent with the serial map. The public no-arg
 * constructor gives a fully empty instance.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

@Immutable
public final class DeviceToInterfaceInfoMap implements Serializable {

   /**
    * True unless at least one device has a non-null InterfaceInfoMap with size above zero.
    */
   private final boolean                            isEmptyDeviceMaps;
   /**
    * The exporter-ID map below holds the same values as this one, re-keyed through
    * ExporterId.fromDeviceSerial.
    */
   private final Map<DeviceSerial, InterfaceInfoMap> deviceSerialToInterfaceInfoMap;

   // exporter ID's
   private final Map<ExporterId, InterfaceInfoMap>   exporterIdToInterfaceInfoMap;

   /**
    * With no devices at all, the flag is true and both maps are empty.
    */
   public DeviceToInterfaceInfoMap() {
      this.isEmptyDeviceMaps = true;
      this.deviceSerialToInterfaceInfoMap = CollectionUtils.toImmutableMap(new HashMap<DeviceSerial, InterfaceInfoMap>());
      this.exporterIdToInterfaceInfoMap = CollectionUtils.toImmutableMap(new HashMap<ExporterId, InterfaceInfoMap>());
   }

   private DeviceToInterfaceInfoMap(Map<DeviceSerial, InterfaceInfoMap> deviceSerialToInterfaceInfoMap) {
      ValidationUtils.checkNull(deviceSerialToInterfaceInfoMap);

      boolean isEmptyDeviceMaps = true;
      Map<ExporterId, InterfaceInfoMap> exporterIdToInterfaceInfoMap = new HashMap<ExporterId, InterfaceInfoMap>();

      for (Entry<DeviceSerial, InterfaceInfoMap> entry : deviceSerialToInterfaceInfoMap.entrySet()) {
         InterfaceInfoMap interfaceInfoMap = entry.getValue();

         // Example: devices A with 0 interfaces and B with 3 give false, while only A, or no
         // devices at all, leaves it true.
         if (interfaceInfoMap != null && interfaceInfoMap.size() > 0) {
            isEmptyDeviceMaps = false;
         }

         // If two serials yield equal ExporterIds, the one iterated later overwrites the earlier
         // in the exporter map, so that map can then hold fewer entries than the serial map.
         ExporterId exporterId = ExporterId.fromDeviceSerial(entry.getKey());
         exporterIdToInterfaceInfoMap.put(exporterId, interfaceInfoMap);
      }

      this.isEmptyDeviceMaps = isEmptyDeviceMaps;
      this.deviceSerialToInterfaceInfoMap = CollectionUtils.toImmutableMap(deviceSerialToInterfaceInfoMap);
      this.exporterIdToInterfaceInfoMap = CollectionUtils.toImmutableMap(exporterIdToInterfaceInfoMap);
   }

   public boolean isEmptyDeviceMaps() {
      return isEmptyDeviceMaps;
   }

   public Set<Entry<DeviceSerial, InterfaceInfoMap>> entrySetDeviceSerial() {
      return deviceSerialToInterfaceInfoMap.entrySet();
   }

   public Set<DeviceSerial> getDeviceSerials() {
      return deviceSerialToInterfaceInfoMap.keySet();
   }

   public Set<Entry<ExporterId, InterfaceInfoMap>> entrySetExporterId() {
      return exporterIdToInterfaceInfoMap.entrySet();
   }

   public InterfaceInfoMap getFromDeviceSerial(DeviceSerial deviceSerial) {
      ValidationUtils.checkNull(deviceSerial);
      return deviceSerialToInterfaceInfoMap.get(deviceSerial);
   }

   @Override
   public String toString() {
      return "DeviceToInterfaceInfoMap [deviceToInterfaceInfoMap=" + deviceSerialToInterfaceInfoMap + "]";
   }

   /**
    * Collects entries in a plain HashMap; build passes that map to the private constructor.
    */
   @NotThreadSafe
   public static class Builder {

      private final Map<DeviceSerial, InterfaceInfoMap> deviceSerialToInterfaceInfoMap = new HashMap<DeviceSerial, InterfaceInfoMap>();

      public Builder() {
      }

      public Builder(DeviceSerial deviceSerial, InterfaceInfoMap interfaceInfoMap) {
         ValidationUtils.checkNull(deviceSerial);
         ValidationUtils.checkNull(interfaceInfoMap);

         // Goes through the same put as later calls, so its null checks and replace-on-duplicate
         // rule apply.
         putDeviceInterfaceInfoMap(deviceSerial, interfaceInfoMap);
      }

      /**
       * Every serial gets the shared empty instance, so the result lists each device while, given
       * that instance has size zero, isEmptyDeviceMaps is true.
       */
      public static DeviceToInterfaceInfoMap buildEmptyInterfaceInfoMaps(Set<DeviceSerial> deviceSerials) {
         ValidationUtils.checkNull(deviceSerials);

         Builder builder = new Builder();
         for (DeviceSerial deviceSerial : deviceSerials) {
            builder.putDeviceInterfaceInfoMap(deviceSerial, InterfaceInfoMap.getEmptyInstance());
         }
         return builder.build();
      }

      public Builder putDeviceInterfaceInfoMap(DeviceSerial deviceSerial, InterfaceInfoMap interfaceInfoMap) {
         ValidationUtils.checkNull(deviceSerial);
         ValidationUtils.checkNull(interfaceInfoMap);
         // A second put for the same serial replaces the earlier map.
         deviceSerialToInterfaceInfoMap.put(deviceSerial, interfaceInfoMap);
         return this;
      }

      /**
       * Reads the builder's accumulated entries, so callers can inspect or merge before build.
       */
      public InterfaceInfoMap getFromDeviceSerial(DeviceSerial deviceSerial) {
         ValidationUtils.checkNull(deviceSerial);
         return deviceSerialToInterfaceInfoMap.get(deviceSerial);
      }

      public DeviceToInterfaceInfoMap build() {
         return new DeviceToInterfaceInfoMap(deviceSerialToInterfaceInfoMap);
      }

   }

}
