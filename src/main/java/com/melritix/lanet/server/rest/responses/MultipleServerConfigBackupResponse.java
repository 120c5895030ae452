/*
 * Immutable JSON wrapper for a list of server config backup responses, which Jackson fills from a
 * "records" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleServerConfigBackupResponse extends MetadataWrappedResponse {


    private final List<ServerConfigBackupResponse> records;

    @JsonCreator
    public MultipleServerConfigBackupResponse(@JsonProperty("records") final List<ServerConfigBackupResponse> records) {
        // A null array yields an empty list; otherwise copyOf takes a read-only snapshot of the
        // elements.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<ServerConfigBackupResponse> getRecords() {
        return records;
    }


}
