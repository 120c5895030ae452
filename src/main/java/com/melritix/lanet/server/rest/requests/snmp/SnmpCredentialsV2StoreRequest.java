/*
 * Settings for SNMP v2c holding only the community string, which
 * SnmpCredentialsStoreRequestDeserializer requires to be non-empty; unknown JSON properties are
 * ignored.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;

@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel(parent = SnmpCredentialsStoreRequestSettings.class)
public class SnmpCredentialsV2StoreRequest implements SnmpCredentialsStoreRequestSettings {
    private String snmpCommunity;

    public String getSnmpCommunity() {
        return snmpCommunity;
    }

    public void setSnmpCommunity(String snmpCommunity) {
        this.snmpCommunity = snmpCommunity;
    }
}
