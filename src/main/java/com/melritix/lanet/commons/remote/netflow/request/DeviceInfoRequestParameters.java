/*
 * Identifies a device for an info request by its serial, with an optional system name and IP
 * address. The two shorter constructors delegate to the three-argument one with nulls, which
 * requires the serial through checkNull and turns any null name or address into an empty string,
 * so neither getter returns null.
 */
package com.melritix.lanet.commons.remote.netflow.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceInfoRequestParameters implements Serializable {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;

    //
    // ctor
    // --------------------------------------------------------------------------------------------

    public DeviceInfoRequestParameters(DeviceSerial deviceSerial) {
        this(deviceSerial, null, null);
    }

    /**
     * The system name is the second argument; the IP address is left null and so becomes empty.
     */
    public DeviceInfoRequestParameters(DeviceSerial deviceSerial, String deviceInfoSystemName) {
        this(deviceSerial, deviceInfoSystemName, null);
    }


    /**
     * Arguments run serial, system name, then IP address, while toString prints the address before
     * the name.
     */
    public DeviceInfoRequestParameters(DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
        ValidationUtils.checkNull(deviceSerial);

        this.deviceSerial = deviceSerial;

        if (deviceInfoIpAddress == null) {
            this.deviceInfoIpAddress = "";
        } else {
            this.deviceInfoIpAddress = deviceInfoIpAddress;
        }

        if (deviceInfoSystemName == null) {
            this.deviceInfoSystemName = "";
        } else {
            this.deviceInfoSystemName = deviceInfoSystemName;
        }
    }


    //
    // getters
    // --------------------------------------------------------------------------------------------

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceSystemName() {
        return deviceInfoSystemName;
    }

    public String getDeviceInfoIpAddress() {
        return deviceInfoIpAddress;
    }

    //
    // other methods
    // --------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Relies on deviceSerial having gone through checkNull in the constructor; a name or
        // address that was null prints as empty.
        return "DeviceSerial=" + deviceSerial.getSerialString() + ", DeviceIpAddress=" + deviceInfoIpAddress + ", DeviceSystemName=" + deviceInfoSystemName;
    }

}
