/*
 * Adds a type string to a credentials response. The parent constructor runs first, then the type
 * is checked and stored; type has no setter, so it is fixed after construction.
 */
package com.melritix.lanet.server.rest.responses.snmp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnmpConnectionSettingsSpecResponse extends SnmpCredentialsStoreResponse {
    private String type;

    public SnmpConnectionSettingsSpecResponse(String type, String id, String profileName, String snmpVersion, Integer port, SnmpCredentialsStoreResponseSettings settings) {
        super(id, profileName, snmpVersion, port, settings);
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
