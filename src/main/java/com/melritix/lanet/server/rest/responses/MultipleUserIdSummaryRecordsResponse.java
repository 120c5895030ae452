/*
 * Immutable JSON wrapper for a list of user-id summary record responses, filled by Jackson from a
 * "records" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleUserIdSummaryRecordsResponse extends MetadataWrappedResponse {

    private final List<UserIdSummaryRecordResponse> records;

    @JsonCreator
    public MultipleUserIdSummaryRecordsResponse(@JsonProperty("records") final List<UserIdSummaryRecordResponse> records) {
        // Null maps to an empty list; otherwise copyOf keeps a snapshot the caller cannot later
        // change.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<UserIdSummaryRecordResponse> getRecords() {
        return records;
    }

}
