/*
 * Reports, by serial, the devices a bulk credential operation failed on. The list is stored
 * without any check.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

public class BulkDeviceCredentialResponse {

    private List<DeviceSerial> failedDevices;

    public BulkDeviceCredentialResponse(List<DeviceSerial> failedDevices) {
        this.failedDevices = failedDevices;
    }

    public List<DeviceSerial> getFailedDevices() {
        return failedDevices;
    }
}
