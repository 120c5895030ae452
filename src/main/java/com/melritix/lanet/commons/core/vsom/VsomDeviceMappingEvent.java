/*
 * Carries a list of VsomDevice entries together with a timestamp, which SSPVsomService fills with
 * System.currentTimeMillis() after each server change or refresh. The list is stored and returned
 * as the same reference.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.lanet.commons.core.vsom.support.VsomDevice;

import java.io.Serializable;
import java.util.List;

public class VsomDeviceMappingEvent implements Serializable {
    private List<VsomDevice> devices;
    private long timestamp;

    public VsomDeviceMappingEvent(List<VsomDevice> devices, long timestamp) {
        this.devices = devices;
        this.timestamp = timestamp;
    }

    public List<VsomDevice> getDevices() {
        return devices;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
