/*
 * Builds a JSON view of one SNMP connection from an SnmpConnectionInfo, keeping its IPv4 address
 * as it is and converting its settings into a credentials response through
 * SnmpCredentialsStoreConverter. There are no getters, so the two fields reach JSON through their
 * @JsonProperty annotations.
 */
package com.melritix.lanet.server.rest.responses.snmp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreConverter;

public class SnmpConnectionInfoResponse {
    @JsonProperty("address")
    private Ipv4Address address;
    @JsonProperty("snmpSettings")
    private SnmpCredentialsStoreResponse snmpSettings;

    public SnmpConnectionInfoResponse(SnmpConnectionInfo connectionInfo) {
        ValidationUtils.checkNull(connectionInfo);
        this.address = connectionInfo.getAddress();
        this.snmpSettings = SnmpCredentialsStoreConverter.convertSimpleResponse(connectionInfo.getSettings());
    }
}
