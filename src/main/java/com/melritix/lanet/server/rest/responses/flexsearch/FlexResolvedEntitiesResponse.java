/*
 * Pairs the devices and interfaces that a flex search resolved to, serialized as "devices" and
 * "interfaces". It is immutable after construction and is embedded in FlexSearchValidationResponse
 * when a search yields resolved entities.
 */
package com.melritix.lanet.server.rest.responses.flexsearch;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.DeviceSerialAndHostResponse;
import com.melritix.lanet.server.rest.responses.InterfaceEntityIdResponse;

import java.util.List;

public class FlexResolvedEntitiesResponse {
    private final List<DeviceSerialAndHostResponse> devices;
    private final List<InterfaceEntityIdResponse> interfaces;

    public FlexResolvedEntitiesResponse(List<DeviceSerialAndHostResponse> devices, List<InterfaceEntityIdResponse> interfaces) {
        // Both lists are handed to checkAllNull together, then stored as given without copying, so
        // the caller's later changes to either list show up in this response.
        ValidationUtils.checkAllNull(devices, interfaces);
        this.devices = devices;
        this.interfaces = interfaces;
    }

    /**
     * The JSON keys come from these annotations; the fields themselves carry none.
     */
    @JsonProperty("devices")
    public List<DeviceSerialAndHostResponse> getDevices() {
        return devices;
    }

    @JsonProperty("interfaces")
    public List<InterfaceEntityIdResponse> getInterfaces() {
        return interfaces;
    }
}
