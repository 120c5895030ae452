/*
 * Pairs an IPv4 address with a ManualSnmpCredentialRequest, both filled by Jackson from the
 * address and snmpSettings properties into package-private fields.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.ManualSnmpCredentialRequest;

public class SnmpConnectionInfoRequest {

    @JsonProperty("snmpSettings")
    ManualSnmpCredentialRequest snmpSettings;

    @JsonProperty("address")
    Ipv4Address address;

    public Ipv4Address getAddress() {
        return this.address;
    }

    /**
     * The field's concrete type is exposed here as the SnmpCredentialRequest interface.
     */
    public SnmpCredentialRequest getSnmpSettings() {
        return this.snmpSettings;
    }
}
