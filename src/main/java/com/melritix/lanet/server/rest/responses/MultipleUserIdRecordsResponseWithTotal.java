/*
 * Final JSON wrapper carrying a list of user-id record responses along with a separate
 * recordsAvailable count, both set once through the Jackson creator.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class MultipleUserIdRecordsResponseWithTotal extends MetadataWrappedResponse {

    private final int recordsAvailable;
    private final List<UserIdRecordResponse> records;

    @JsonCreator
    public MultipleUserIdRecordsResponseWithTotal(@JsonProperty("records") final List<UserIdRecordResponse> records,
                                                  @JsonProperty("recordsAvailable") int recordsAvailable) {
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
        // The count is stored as given and never checked against records.size(): 25 records with
        // recordsAvailable 300 are accepted unchanged.
        this.recordsAvailable = recordsAvailable;
    }

    public int getRecordsAvailable() {
        return recordsAvailable;
    }

    public List<UserIdRecordResponse> getRecords() {
        return records;
    }

}
