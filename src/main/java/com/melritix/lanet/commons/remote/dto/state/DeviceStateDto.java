/*
 * Pairs a node identifier with optional device info and settings as one serializable value.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

public class DeviceStateDto implements Serializable {
    private final NodeId nodeId;
    private final DeviceInfo deviceInfo;
    private final DeviceSettings deviceSettings;

    public DeviceStateDto(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettings) {
        // The node id is the only field that is required; deviceInfo and deviceSettings are stored
        // even when null, so getters can return null.
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }

        this.nodeId = nodeId;
        this.deviceInfo = deviceInfo;
        this.deviceSettings = deviceSettings;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }
}
