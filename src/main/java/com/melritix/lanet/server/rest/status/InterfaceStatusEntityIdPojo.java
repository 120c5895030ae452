/*
 * Carries a device serial string and an interface name that together identify one interface in a
 * REST status request or response. Both fields are marked required for Swagger.
 */
package com.melritix.lanet.server.rest.status;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import io.swagger.annotations.ApiModelProperty;

public class InterfaceStatusEntityIdPojo {
    @ApiModelProperty(required = true)
    private String deviceSerial;

    @ApiModelProperty(required = true)
    private String interfaceName;

    /**
     * Leaves both fields null until the setters run.
     */
    public InterfaceStatusEntityIdPojo() {
    }

    /**
     * Both arguments are null-checked before either field is set, and the serial is stored in its
     * string form.
     */
    public InterfaceStatusEntityIdPojo(DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        this.deviceSerial = deviceSerial.getSerialString();
        this.interfaceName = interfaceName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        ValidationUtils.checkNull(deviceSerial, "A deviceSerial must be provided.");
        this.deviceSerial = deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        ValidationUtils.checkNull(interfaceName, "An interfaceName must be provided.");
        this.interfaceName = interfaceName;
    }
}
