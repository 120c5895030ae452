/*
 * Bulk request grouping several per-device tag configuration requests into one list. Each entry
 * names a device by serial and carries its site, tags and group id.
 */
package com.melritix.lanet.server.rest.requests.device;

import java.util.List;

public class BulkDeviceTagConfigurationRequest {
    private List<DeviceTagConfigurationRequest> deviceTagConfigurationRequests;

    public List<DeviceTagConfigurationRequest> getDeviceTagConfigurationRequests() {
        return deviceTagConfigurationRequests;
    }

    public void setDeviceTagConfigurationRequests(List<DeviceTagConfigurationRequest> deviceTagConfigurationRequests) {
        this.deviceTagConfigurationRequests = deviceTagConfigurationRequests;
    }
}
