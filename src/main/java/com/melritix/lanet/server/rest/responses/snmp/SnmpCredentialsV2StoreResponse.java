/*
 * Holds SNMP v2 community settings; when read from JSON, properties other than snmpCommunity are
 * ignored instead of causing a deserialization error.
 */
package com.melritix.lanet.server.rest.responses.snmp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SnmpCredentialsV2StoreResponse implements SnmpCredentialsStoreResponseSettings {
    private String snmpCommunity;

    public String getSnmpCommunity() {
        return snmpCommunity;
    }

    public void setSnmpCommunity(String snmpCommunity) {
        this.snmpCommunity = snmpCommunity;
    }
}
