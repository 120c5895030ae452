/*
 * Final, immutable JSON wrapper for a list of user-id record responses, read by Jackson from a
 * "records" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class MultipleUserIdRecordsResponse extends MetadataWrappedResponse {

    private final List<UserIdRecordResponse> records;

    @JsonCreator
    public MultipleUserIdRecordsResponse(@JsonProperty("records") final List<UserIdRecordResponse> records) {
        // Null yields an empty list; non-null input is copied, and a null element makes copyOf
        // throw.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<UserIdRecordResponse> getRecords() {
        return records;
    }

}
