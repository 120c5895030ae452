/*
 * Maps a device or interface found in the hierarchy monitor model to a StatusIndicator by
 * converting that model's true status. Both lookups share one hierarchy model, set once at
 * construction. They fall back to INVALID when the model is not found or has no true status.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

public class StatusIndicatorFactory {
    private final HierarchyMonitorModel hierarchyModel;

    public StatusIndicatorFactory(HierarchyMonitorModel hierarchyModel) {
        ValidationUtils.checkNull(hierarchyModel);
        this.hierarchyModel = hierarchyModel;
    }

    public StatusIndicator getDeviceStatus(DeviceSerial deviceSerial) {
        // INVALID is the result unless the router lookup below finds a model with a true status.
        StatusIndicator deviceStatus = StatusIndicator.INVALID;

        RouterMonitorModel router = hierarchyModel.getRouter(deviceSerial);
        // The true status is converted only when it is non-null; a missing router or a null status
        // both leave INVALID.
        if (router != null && router.getTrueStatus() != null) {
            deviceStatus = StatusIndicator.getEnumForNodeStatus(router.getTrueStatus());
        }
        return deviceStatus;
    }

    public StatusIndicator getInterfaceStatus(DeviceSerial deviceSerial, String interfaceName) {
        StatusIndicator interfaceStatus = StatusIndicator.INVALID;

        // The interface is located by device serial plus interface name and follows the same
        // INVALID fallback as the device lookup.
        InterfaceMonitorModel interfaceModel = hierarchyModel.getInterface(deviceSerial, interfaceName);
        if (interfaceModel != null && interfaceModel.getTrueStatus() != null) {
            interfaceStatus = StatusIndicator.getEnumForNodeStatus(interfaceModel.getTrueStatus());
        }
        return interfaceStatus;
    }

}
