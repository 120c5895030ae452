/*
 * Immutable JSON wrapper for a list of SSL responses; Jackson fills it from a "certificates"
 * array, which the code exposes through getRecords().
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleSslResponse extends MetadataWrappedResponse {

    private final List<SslResponse> records;

    @JsonCreator
    public MultipleSslResponse(@JsonProperty("certificates") final List<SslResponse> records) {
        // Null yields an empty list rather than a null field.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<SslResponse> getRecords() {
        return records;
    }

}
