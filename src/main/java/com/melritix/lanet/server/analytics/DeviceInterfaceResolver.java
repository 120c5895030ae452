/*
 * Looks up an interface name for a device serial and interface index. It asks the live hierarchy
 * monitor model first and, when that has no entry, falls back to the historical device info
 * service. Both sources are fixed at construction.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

public class DeviceInterfaceResolver {

   private final HierarchyMonitorModel hierarchyMonitorModel;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;

   public DeviceInterfaceResolver(HierarchyMonitorModel hierarchyMonitorModel,
                                  HistoricalDeviceInfoService historicalDeviceInfoService) {
      ValidationUtils.checkNull(hierarchyMonitorModel);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      this.hierarchyMonitorModel = hierarchyMonitorModel;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
   }

   /**
    * The live entry wins whenever one exists. The historical service is asked only when
    * getInterfaceInfo returns null, and its answer is returned as is.
    */
   public String getInterfaceName(DeviceSerial deviceSerial, int interfaceIndex) {
      ValidationUtils.checkNull(deviceSerial);
      final InterfaceInfo interfaceInfo = getInterfaceInfo(deviceSerial, interfaceIndex);
      if (interfaceInfo != null) {
         return interfaceInfo.getInterfaceName();
      }
      return historicalDeviceInfoService.getInterfaceName(deviceSerial, interfaceIndex);
   }

   /**
    * Returns null when the router is not in the monitor model or has no interface map; otherwise
    * it returns whatever that map holds for the index.
    */
   private InterfaceInfo getInterfaceInfo(DeviceSerial deviceSerial, int interfaceIndex) {
      ValidationUtils.checkNull(deviceSerial);

      final RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(deviceSerial);
      if (routerMonitorModel != null) {
         final InterfaceInfoMap routerInterfaceInfoMap = routerMonitorModel.getInterfaceInfoMap();
         if (routerInterfaceInfoMap != null) {
            return routerInterfaceInfoMap.get(interfaceIndex);
         }
      }
      return null;
   }
}
