/*
 * Immutable value pairing a node id with a device serial. The constructor throws
 * IllegalArgumentException if either is null. Equality and hashing use both fields together, so
 * two instances match only when id and serial both match.
 */
package com.melritix.lanet.commons.node;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeDevice implements Serializable {

    private final NodeId nodeId;
    private final DeviceSerial deviceSerial;

    public NodeDevice(NodeId nodeId, DeviceSerial deviceSerial) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId is null");
        }
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        this.nodeId = nodeId;
        this.deviceSerial = deviceSerial;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeDevice)) {
            return false;
        }
        NodeDevice nd = (NodeDevice)o;
        // Both fields are non-null after construction, so equals is called on them directly with
        // no null guard.
        return nodeId.equals(nd.nodeId) && deviceSerial.equals(nd.deviceSerial);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, deviceSerial);
    }

    @Override
    public String toString() {
        return "NodeDevice[nodeId=" + nodeId + ",deviceSerial=" + deviceSerial + "]";
    }
}
