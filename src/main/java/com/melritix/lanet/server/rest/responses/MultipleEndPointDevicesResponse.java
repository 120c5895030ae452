/*
 * Wraps end-point device records under the records key, for both reading and writing JSON.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleEndPointDevicesResponse extends MetadataWrappedResponse {

    private final List<EndPointDevicesResponse> records;

    @JsonCreator
    public MultipleEndPointDevicesResponse(@JsonProperty("records")
                                           List<EndPointDevicesResponse> records) {
        // Null input yields an empty immutable list and other input yields an immutable copy, so
        // getRecords is never null.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<EndPointDevicesResponse> getRecords() {
        return records;
    }
}
