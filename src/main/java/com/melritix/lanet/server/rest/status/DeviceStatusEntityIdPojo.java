/*
 * Carries a device serial as a plain string for a REST status request or response, marked as
 * required in the Swagger model.
 */
package com.melritix.lanet.server.rest.status;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import io.swagger.annotations.ApiModelProperty;

public class DeviceStatusEntityIdPojo {
    @ApiModelProperty(required = true)
    private String deviceSerial;

    public DeviceStatusEntityIdPojo() {
    }

    /**
     * Stores the string form of the DeviceSerial; the null check runs first, so getSerialString is
     * never called on null.
     */
    public DeviceStatusEntityIdPojo(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial.getSerialString();
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        ValidationUtils.checkNull(deviceSerial, "A deviceSerial must be provided.");
        this.deviceSerial = deviceSerial;
    }
}
