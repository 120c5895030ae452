/*
 * Carries a list of SNMP credential entries that is never null: both the constructor Jackson uses
 * and the setter turn null into an empty list and otherwise take an immutable copy, so it cannot
 * be changed afterwards.
 */
package com.melritix.lanet.server.rest.responses.snmp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleSnmpCredentialsResponse {
    private List<SnmpCredentialsStoreResponse> credentials;

    @JsonCreator
    public MultipleSnmpCredentialsResponse(List<SnmpCredentialsStoreResponse> credentials) {
        this.credentials = (credentials == null) ? ImmutableList.of() : ImmutableList.copyOf(credentials);
    }

    public List<SnmpCredentialsStoreResponse> getCredentials() {
        return credentials;
    }

    public void setCredentials(List<SnmpCredentialsStoreResponse> credentials) {
        this.credentials = (credentials == null) ? ImmutableList.of() : ImmutableList.copyOf(credentials);
    }
}
