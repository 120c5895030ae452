/*
 * Answers interface lookups from the historical device info service instead of the live model. By
 * ifIndex it fetches the device's stored InterfaceInfoMap, while by name it first resolves the
 * name to an index through the service and then reuses the ifIndex path. A missing map or unknown
 * name yields null.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

public final class HistoricalInterfaceInfoLookup implements InterfaceInfoLookup {

   private final HistoricalDeviceInfoService historicalDeviceInfoService;

   public HistoricalInterfaceInfoLookup(HistoricalDeviceInfoService historicalDeviceInfoService) {
      ValidationUtils.checkNull(historicalDeviceInfoService);
      this.historicalDeviceInfoService = historicalDeviceInfoService;
   }

   @Override
   public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
      ValidationUtils.checkNull(serial);
      InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(serial);
      // A device with no stored map gives null rather than an exception.
      return interfaceInfoMap != null ? interfaceInfoMap.get(ifIndex) : null;
   }

   @Override
   public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
      ValidationUtils.checkNull(serial);
      ValidationUtils.checkNull(interfaceName);
      Long ifIndexLong = historicalDeviceInfoService.getInterfaceIndex(serial, interfaceName);
      // Long.intValue keeps only the low 32 bits, so a stored index of 4294967297 would be looked
      // up as 1.
      return ifIndexLong != null ? lookup(serial, ifIndexLong.intValue()) : null;
   }

}
