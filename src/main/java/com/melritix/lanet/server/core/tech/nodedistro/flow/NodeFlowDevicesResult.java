/*
 * Holds a result made of device serials. The constructor copies the given list into its own
 * ArrayList, so later changes to the caller's list do not show here, while the getter returns that
 * internal list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.ArrayList;
import java.util.List;

public class NodeFlowDevicesResult implements NodeResult {
    private final List<DeviceSerial> deviceSerials = new ArrayList<>();

    public NodeFlowDevicesResult(List<DeviceSerial> deviceSerials) {
        this.deviceSerials.addAll(deviceSerials);
    }

    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }
}
