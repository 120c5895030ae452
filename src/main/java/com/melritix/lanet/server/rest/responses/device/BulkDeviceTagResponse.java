/*
 * Reports the tag configuration requests that failed in a bulk tagging operation by echoing the
 * failed request objects back. The list is not validated and can be replaced after construction.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.lanet.server.rest.requests.device.DeviceTagConfigurationRequest;

import java.util.List;

public class BulkDeviceTagResponse {

    private List<DeviceTagConfigurationRequest> failedDeviceTagConfigurationRequests;

    public BulkDeviceTagResponse(List<DeviceTagConfigurationRequest> failedDeviceTagConfigurationRequests) {
        this.failedDeviceTagConfigurationRequests = failedDeviceTagConfigurationRequests;
    }

    public List<DeviceTagConfigurationRequest> getFailedDeviceTagConfigurationRequests() {
        return failedDeviceTagConfigurationRequests;
    }

    /**
     * The setter lets the failure list be swapped or nulled after construction. Nothing here
     * guards against that.
     */
    public void setFailedDeviceTagConfigurationRequests(List<DeviceTagConfigurationRequest> failedDeviceTagConfigurationRequests) {
        this.failedDeviceTagConfigurationRequests = failedDeviceTagConfigurationRequests;
    }
}
