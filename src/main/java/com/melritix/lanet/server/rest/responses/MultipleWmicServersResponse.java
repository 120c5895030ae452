/*
 * Immutable JSON wrapper for a list of Wmic server responses, read from a "wmicServers" array and
 * returned by getWmicServers().
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleWmicServersResponse extends MetadataWrappedResponse {


    private final List<WmicServerResponse> records;

    @JsonCreator
    public MultipleWmicServersResponse(@JsonProperty("wmicServers") final List<WmicServerResponse> records) {
        // A null array gives an empty list, so the getter never returns null.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<WmicServerResponse> getWmicServers() {
        return records;
    }


}
