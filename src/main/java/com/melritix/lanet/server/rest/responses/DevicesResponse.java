package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of devices. The given list is copied; null gives an empty list.
 */
public class DevicesResponse extends MetadataWrappedResponse {

    private final List<DeviceResponse> devices;

    public DevicesResponse(List<DeviceResponse> devices) {
        this.devices = devices == null ? new ArrayList<>() : new ArrayList<>(devices);
    }

    public List<DeviceResponse> getDevices() {
        return devices;
    }
}
