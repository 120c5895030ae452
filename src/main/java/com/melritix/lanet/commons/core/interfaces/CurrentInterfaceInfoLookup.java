/*
 * Answers interface lookups from the live hierarchy model. By ifIndex it finds the router for the
 * serial and reads its interface info map, while by name it asks the model for the interface
 * directly. Both paths return null when the router or interface is not in the model.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

public final class CurrentInterfaceInfoLookup implements InterfaceInfoLookup {

   private final HierarchyMonitorModel hierarchyModel;

   public CurrentInterfaceInfoLookup(HierarchyMonitorModel hierarchyModel) {
      // Rejecting a null model here is what lets the lookups call it without their own check.
      ValidationUtils.checkNull(hierarchyModel);
      this.hierarchyModel = hierarchyModel;
   }

   @Override
   public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
      ValidationUtils.checkNull(serial);
      RouterMonitorModel router = hierarchyModel.getRouter(serial);
      return router != null ? router.getInterfaceInfoMap().get(ifIndex) : null;
   }

   @Override
   public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
      ValidationUtils.checkNull(serial);
      ValidationUtils.checkNull(interfaceName);
      InterfaceMonitorModel interfaze = hierarchyModel.getInterface(serial, interfaceName);
      return interfaze != null ? interfaze.getInterfaceInfo() : null;
   }

}
