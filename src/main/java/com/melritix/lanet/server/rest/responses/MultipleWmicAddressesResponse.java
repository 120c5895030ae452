/*
 * Immutable JSON wrapper for a list of Wmic address responses, read from an "ipAddresses" array
 * and returned by getIpAddresses().
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleWmicAddressesResponse extends MetadataWrappedResponse {

    private final List<WmicAddressResponse> records;

    @JsonCreator
    public MultipleWmicAddressesResponse(@JsonProperty("ipAddresses") final List<WmicAddressResponse> records) {
        // Null becomes an empty list; non-null input is copied into an immutable snapshot.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }


    public List<WmicAddressResponse> getIpAddresses() {
        return records;
    }


}
