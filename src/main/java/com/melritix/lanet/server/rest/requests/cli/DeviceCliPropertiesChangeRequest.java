/*
 * Request to change a device's CLI properties. It also carries a flag telling whether the matching
 * commands should be run on the device.
 */
package com.melritix.lanet.server.rest.requests.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class DeviceCliPropertiesChangeRequest {
    private DeviceCliPropertiesRequest deviceCliPropertiesRequest;
    private boolean runCommandsOnDevice;

    /**
     * The properties arrive under the JSON key "cliProperties". A missing runCommandsOnDevice
     * binds as false.
     */
    @JsonCreator
    public DeviceCliPropertiesChangeRequest(
        @JsonProperty("cliProperties") final DeviceCliPropertiesRequest deviceCliProperteisResource,
        @JsonProperty("runCommandsOnDevice") final boolean runCommandsOnDevice) {
        // The properties object is required. The boolean flag cannot be null.
        ValidationUtils.checkNull(deviceCliProperteisResource);
        this.deviceCliPropertiesRequest = deviceCliProperteisResource;
        this.runCommandsOnDevice = runCommandsOnDevice;
    }

    public DeviceCliPropertiesRequest getDeviceCliPropertiesRequest() {
        return deviceCliPropertiesRequest;
    }

    public boolean isRunCommandsOnDevice() {
        return runCommandsOnDevice;
    }
}
