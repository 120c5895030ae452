/*
 * Holds SNMP credential store requests read from the JSON property records and exposed through
 * getCredentials and setCredentials.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsStoreRequest;

import java.util.List;

public class MultipleSnmpCredentialsRequest {

    private List<SnmpCredentialsStoreRequest> records;

    @JsonCreator
    public MultipleSnmpCredentialsRequest(
            @JsonProperty("records") List<SnmpCredentialsStoreRequest> records
    ) {
        // Null becomes an empty list and other input is copied into an unmodifiable list.
        // setCredentials repeats this, so the field holds a non-null ImmutableList whichever path
        // set it.
        this.records = (records == null)? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<SnmpCredentialsStoreRequest> getCredentials() {
        return records;
    }

    public void setCredentials(final List<SnmpCredentialsStoreRequest> records) {
        this.records = (records == null)? ImmutableList.of() : ImmutableList.copyOf(records);
    }
}
