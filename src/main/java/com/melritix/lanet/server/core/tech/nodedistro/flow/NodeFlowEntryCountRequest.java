/*
 * Carries a flow entry count request for a device over startTime to endTime, along with a separate
 * date value, the device serial and a device info system name. The device list it reports is never
 * empty after construction, because the constructor falls back to the single serial.
 * getDeviceSerials and getDeviceSerialsForSystemQuery return the same list object.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.ArrayList;
import java.util.List;

public class NodeFlowEntryCountRequest implements NodeFlowRequest {

    private final long date;

    private final long startTime;
    private final long endTime;

    private final DeviceSerial deviceSerial;

    private final String deviceInfoSystemName;

    // Device serials used for querying the system; falls back to deviceSerial when none are given.
    private final List<DeviceSerial> deviceSerialsForSystemQuery = new ArrayList<>();

    public NodeFlowEntryCountRequest(long date,
                                 long startTime,
                                 long endTime,
                                 DeviceSerial deviceSerial,
                                 String deviceInfoSystemName,
                                 List<DeviceSerial> deviceSerialsForSystemQuery
    ) {
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;

        // The list argument must not be null, because ArrayList.addAll throws NullPointerException
        // on null.
        this.deviceSerialsForSystemQuery.addAll(deviceSerialsForSystemQuery);
        // For example, serial A with the list [B, C] gives [B, C] and leaves A out, while serial A
        // with an empty list gives [A].
        if (this.deviceSerialsForSystemQuery.isEmpty()) {
            this.deviceSerialsForSystemQuery.add(deviceSerial);
        }
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerialsForSystemQuery;
    }

    public long getDate() {
        return date;
    }

    public List<DeviceSerial> getDeviceSerialsForSystemQuery() {
        return deviceSerialsForSystemQuery;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceInfoSystemName() {
        return deviceInfoSystemName;
    }
}
