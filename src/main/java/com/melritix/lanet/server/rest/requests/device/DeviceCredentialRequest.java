/*
 * Pairs one device, identified by its serial string, with the SNMP credential to apply to it.
 * Instances are grouped in bulk by BulkDeviceCredentialRequest.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.melritix.lanet.server.rest.requests.deviceDiscovery.TypedSnmpCredentialRequest;

public class DeviceCredentialRequest {
    private String deviceSerial;
    /**
     * The credential type comes from the device discovery request package.
     */
    private TypedSnmpCredentialRequest snmpCredential;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public TypedSnmpCredentialRequest getSnmpCredential() {
        return snmpCredential;
    }

    public void setSnmpCredential(TypedSnmpCredentialRequest snmpCredential) {
        this.snmpCredential = snmpCredential;
    }
}
