/*
 * Interface settings aimed at one specific interface. The settings inherited from
 * InterfaceConfigurationRequest apply to the interface chosen by the device serial and interface
 * name added here.
 */
package com.melritix.lanet.server.rest.requests.device;

public class BulkInterfaceConfigurationRequest extends InterfaceConfigurationRequest {

    private String deviceSerial;
    private String interfaceName;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }
}
