package com.melritix.lanet.server.rest.requests.snmp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The SNMP credential profile ids in the order they are to be tried.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SnmpCredentialsOrderProfileRequest {

    private List<String> ids;

    public SnmpCredentialsOrderProfileRequest() {
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
