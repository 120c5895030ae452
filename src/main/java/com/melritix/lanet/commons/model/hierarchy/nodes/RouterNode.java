/*
 * Represents one device as a node in the QoS tree, carrying its DeviceInfo, a time offset and an
 * interface configuration, with its child nodes read back as interface nodes. The node name
 * follows the device's system name whenever a non-null DeviceInfo is supplied through the
 * constructor or the setter. Equality and hashing cover the name, the four inherited indices,
 * deviceInfo, timeOffset and the children, but not interfaceConfiguration.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RouterNode extends GenericQosNode {
    private DeviceInfo deviceInfo;
    private long timeOffset;
    private InterfaceConfiguration interfaceConfiguration;

    public RouterNode() {
    }

    /**
     * A null deviceInfo leaves the name at its default instead of failing.
     */
    public RouterNode(final DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (deviceInfo != null) {
            this.setName(deviceInfo.getSystemName());
        }
    }

    private RouterNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

    @Override
    public RouterNode deepCopy() {
        final RouterNode routerNode = new RouterNode(this.name, this.objectIndex, this.configIndex, this.policyIndex, this.parentIndex);
        // deviceInfo and interfaceConfiguration are shared by reference with the copy; only the
        // child nodes are duplicated, through their own deepCopy.
        routerNode.deviceInfo = this.deviceInfo;
        routerNode.timeOffset = this.timeOffset;
        routerNode.interfaceConfiguration = this.interfaceConfiguration;

        for (final GenericQosNode child : Collections.list(this.children())) {
            routerNode.add(child.deepCopy());
        }

        return routerNode;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setDeviceInfo(final DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        // Passing null keeps the previous name even though deviceInfo becomes null.
        if (deviceInfo != null) {
            this.setName(deviceInfo.getSystemName());
        }
    }

    @Override
    public String toString() {
        return "RouterNode[name=" + this.getName() + "]";
    }

    public long getTimeOffset() {
        return this.timeOffset;
    }

    public void setTimeOffset(final long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Needs deviceInfo to be set: on a node built with the no-argument constructor, or after
     * setDeviceInfo(null), this throws NullPointerException.
     */
    public DeviceSerial getSerial() {
        return this.deviceInfo.getSerial();
    }

    /**
     * Warning: not a live list.
     *
     * @return a list of child {@link InterfaceNode}.
     */
    public List<InterfaceNode> getInterfaceNodes() {
        // Collections.list builds a new ArrayList from the children, so adding to or removing from
        // the returned list leaves the tree unchanged; a node with no children gets a fresh empty
        // list.
        return this.getChildCount() > 0 ? Collections.list(this.children()) : new ArrayList<>();
    }

    public void setInterfaceConfiguration(final InterfaceConfiguration interfaceConfiguration) {
        this.interfaceConfiguration = interfaceConfiguration;
    }

    public InterfaceConfiguration getInterfaceConfiguration() {
        return this.interfaceConfiguration;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouterNode)) {
            return false;
        }

        final RouterNode routerNode = (RouterNode) obj;
        // timeOffset is a primitive and is compared with ==. The children are compared as ordered
        // lists, which recurses into each child's equals.
        return Objects.equals(this.name, routerNode.name)
                && Objects.equals(this.objectIndex, routerNode.objectIndex)
                && Objects.equals(this.configIndex, routerNode.configIndex)
                && Objects.equals(this.policyIndex, routerNode.policyIndex)
                && Objects.equals(this.parentIndex, routerNode.parentIndex)
                && Objects.equals(this.deviceInfo, routerNode.deviceInfo)
                && this.timeOffset == routerNode.timeOffset
                && Objects.equals(Collections.list(this.children()), Collections.list(routerNode.children()));
    }

    @Override
    public int hashCode() {
        // The long timeOffset is cast to int, which keeps only its low 32 bits. An offset of
        // 4294967296 (2^32) therefore contributes 0, the same as an offset of 0; this affects only
        // how hashes spread, not equality.
        return Objects.hashCode(this.name)
                ^ Objects.hashCode(this.objectIndex)
                ^ Objects.hashCode(this.configIndex)
                ^ Objects.hashCode(this.policyIndex)
                ^ Objects.hashCode(this.parentIndex)
                ^ Objects.hashCode(this.deviceInfo)
                ^ (int) this.timeOffset
                ^ Objects.hashCode(Collections.list(this.children()));
    }
}
