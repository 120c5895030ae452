/*
 * A device issue for a serial that already exists on another node, recording the names of this
 * node and the other node.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class DeviceSerialDifferentNodeIssue extends DeviceIssue {

    private final String thisNode;
    private final String otherNode;

    public DeviceSerialDifferentNodeIssue(DeviceSerial serial, String systemName, Ipv4Address managementIp, String thisNode, String otherNode) {
        super(serial, systemName, managementIp);
        // Both node names are validated before either is assigned, the same check the base class
        // applies to the system name.
        ValidationUtils.checkEmptyString(thisNode);
        ValidationUtils.checkEmptyString(otherNode);
        this.thisNode = thisNode;
        this.otherNode = otherNode;
    }

    public String getThisNode() {
        return thisNode;
    }

    public String getOtherNode() {
        return otherNode;
    }
}
