/*
 * Batch request holding a list of single-device add requests and the id of the job they belong to.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AddDevicesRequest {

    private List<AddDeviceRequest> addDeviceRequestList;
    private String jobId;

    /**
     * Both the getter and the setter carry the JSON key "devices". The payload therefore uses
     * "devices" rather than the Java property name for reading and writing alike.
     */
    @JsonProperty("devices")
    public List<AddDeviceRequest> getAddDeviceRequestList() {
        return addDeviceRequestList;
    }

    @JsonProperty("devices")
    public void setAddDeviceRequestList(List<AddDeviceRequest> addDeviceRequestList) {
        this.addDeviceRequestList = addDeviceRequestList;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
