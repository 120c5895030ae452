/*
 * Holds a single device's share of a top value: its DeviceSerial, the value, and that device's
 * byte and flow counts. NFSystemBean keeps these beans in a map keyed by the same serial.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

public class NFSystemDeviceBean<T> implements Serializable {

    private final DeviceSerial deviceSerial;
    private final T value;
    private final long bytes;
    private final long flows;

    public NFSystemDeviceBean(final DeviceSerial deviceSerial, final T value, final long bytes, final long flows) {
        this.deviceSerial = deviceSerial;
        this.value = value;
        this.bytes = bytes;
        this.flows = flows;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public T getValue() {
        return value;
    }

    public long getBytes() {
        return bytes;
    }

    public long getFlows() {
        return flows;
    }

    /**
     * Lists every field in one string, meant for logging and debugging output.
     */
    @Override
    public String toString() {
        return "NFSystemDeviceBean [deviceSerial=" + deviceSerial + ", value=" + value + ", " +
                "bytes=" + bytes + ", flows=" + flows + "]";
    }
}
