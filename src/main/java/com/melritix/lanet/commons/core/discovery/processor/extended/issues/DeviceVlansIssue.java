/*
 * A device issue carrying the VLAN numbers affected, used for VLANs rejected because a selection
 * limit was reached.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;

public class DeviceVlansIssue extends DeviceIssue {

    private final List<Integer> vlans;

    public DeviceVlansIssue(DeviceSerial serial, String systemName, Ipv4Address managementIp, List<Integer> vlans) {
        super(serial, systemName, managementIp);
        // Checks the list itself, not the individual numbers, and keeps it by reference rather
        // than copying it.
        ValidationUtils.checkEmptyCollection(vlans);
        this.vlans = vlans;
    }

    public List<Integer> getVlans() {
        return vlans;
    }
}
