/*
 * Wraps a DeviceToInterfaceInfoMap and, once in the constructor, converts each exporter's
 * InterfaceInfoMap into int-keyed Colt structures through InterfaceInfoHelper. One structure is an
 * OpenIntObjectHashMap of interface info and the other an OpenIntIntHashMap of interface IP
 * addresses. The getters then return those precomputed maps without further work. The source map
 * stays reachable for callers that need the object form.
 */
package com.melritix.lanet.commons.core.interfaces;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceToInterfaceInfoMapForFilter {

   private final DeviceToInterfaceInfoMap                       deviceToInterfaceInfoMap;
   private final boolean                                        isEmptyDeviceMaps;
   private final ImmutableMap<ExporterId, OpenIntObjectHashMap> exporterIdInterfaceInfoMapInt;
   private final ImmutableMap<ExporterId, OpenIntIntHashMap>    exporterIdInterfaceIpAddressesInt;

   public DeviceToInterfaceInfoMapForFilter(DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
      ValidationUtils.checkNull(deviceToInterfaceInfoMap);
      this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
      // Copied from the source rather than recomputed, so it follows that map's non-empty rule.
      this.isEmptyDeviceMaps = deviceToInterfaceInfoMap.isEmptyDeviceMaps();

      final ImmutableMapBuilder<ExporterId, OpenIntObjectHashMap> exporterIdInterfaceInfoMapInt = new ImmutableMapBuilder<ExporterId, OpenIntObjectHashMap>();
      final ImmutableMapBuilder<ExporterId, OpenIntIntHashMap> exporterIdInterfaceIpAddressesInt = new ImmutableMapBuilder<ExporterId, OpenIntIntHashMap>();

      // Iterating the exporter-ID view means both result maps share exactly the source's exporter
      // IDs as keys.
      for (Map.Entry<ExporterId, InterfaceInfoMap> deviceInterfaceMapEntry : deviceToInterfaceInfoMap.entrySetExporterId()) {
         exporterIdInterfaceInfoMapInt.put(deviceInterfaceMapEntry.getKey(),
               InterfaceInfoHelper.converToIntInterfaceInfoMap(deviceInterfaceMapEntry.getValue()));
         exporterIdInterfaceIpAddressesInt.put(deviceInterfaceMapEntry.getKey(),
               InterfaceInfoHelper.getInterfaceIpAddressIntSet(deviceInterfaceMapEntry.getValue()));
      }

      // Only the outer maps are frozen; every getter caller shares the Colt maps inside, so
      // callers must treat them as read-only.
      this.exporterIdInterfaceInfoMapInt = exporterIdInterfaceInfoMapInt.freeze();
      this.exporterIdInterfaceIpAddressesInt = exporterIdInterfaceIpAddressesInt.freeze();
   }

   public boolean isEmptyDeviceMaps() {
      return isEmptyDeviceMaps;
   }

   public ImmutableMap<ExporterId, OpenIntObjectHashMap> getExporterIdInterfaceInfoMapInt() {
      return exporterIdInterfaceInfoMapInt;
   }

   public ImmutableMap<ExporterId, OpenIntIntHashMap> getExporterIdInterfaceIpAddressesInt() {
      return exporterIdInterfaceIpAddressesInt;
   }

   public DeviceToInterfaceInfoMap getDeviceToInterfaceInfoMap() {
      return deviceToInterfaceInfoMap;
   }

}
