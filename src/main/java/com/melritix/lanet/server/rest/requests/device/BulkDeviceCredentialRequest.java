/*
 * Bulk request grouping several per-device credential requests into one list. Each entry pairs a
 * device serial with an SNMP credential.
 */
package com.melritix.lanet.server.rest.requests.device;

import java.util.List;

public class BulkDeviceCredentialRequest {
    private List<DeviceCredentialRequest> deviceCredentialRequests;

    public List<DeviceCredentialRequest> getDeviceCredentialRequests() {
        return deviceCredentialRequests;
    }

    public void setDeviceCredentialRequests(List<DeviceCredentialRequest> deviceCredentialRequests) {
        this.deviceCredentialRequests = deviceCredentialRequests;
    }
}
