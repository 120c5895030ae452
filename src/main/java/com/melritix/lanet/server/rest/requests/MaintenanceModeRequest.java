/*
 * Carries the devices and interfaces named in a maintenance mode request, bound by Jackson through
 * the annotated constructor and returned unchanged by the getters.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class MaintenanceModeRequest {

    private final List<DeviceSerialAndHostRequest> devices;
    private final List<InterfaceEntityIdRequest> interfaces;

    @JsonCreator
    public MaintenanceModeRequest(
            @JsonProperty("devices") List<DeviceSerialAndHostRequest> devices,
            @JsonProperty("interfaces") List<InterfaceEntityIdRequest> interfaces
    ) {
        // Both lists are checked in one call rather than one at a time; each is then stored as the
        // caller's reference, not as a copy.
        ValidationUtils.checkAllNull(devices, interfaces);
        this.devices = devices;
        this.interfaces = interfaces;
    }

    public List<DeviceSerialAndHostRequest> getDevices() {
        return devices;
    }

    public List<InterfaceEntityIdRequest> getInterfaces() {
        return interfaces;
    }

}
