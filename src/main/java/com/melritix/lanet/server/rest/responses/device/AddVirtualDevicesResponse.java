/*
 * Returns the virtual devices produced by an add request inside the metadata wrapper. The list is
 * validated once in the constructor and then returned as the same reference.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.device.VirtualDeviceResponse;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class AddVirtualDevicesResponse extends MetadataWrappedResponse {

    private List<VirtualDeviceResponse> devices;

    public AddVirtualDevicesResponse(List<VirtualDeviceResponse> devices) {
        // The check runs before assignment, so the field is only set when validation passes.
        ValidationUtils.checkNull(devices);
        this.devices = devices;
    }

    public List<VirtualDeviceResponse> getDevices() {
        return this.devices;
    }
}
