/*
 * Wrapper that Jackson fills with a list of virtual device requests under the JSON key "devices";
 * unknown properties are ignored and only a getter is provided.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddVirtualDevicesRequest {

    private List<AddVirtualDeviceRequest> devices;

    public List<AddVirtualDeviceRequest> getDevices() {
        return devices;
    }
}
