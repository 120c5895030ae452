/*
 * JSON wrapper for a list of strings, held as an immutable list that the setter may later replace.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleStringsResponse extends MetadataWrappedResponse {


    private List<String> records;

    @JsonCreator
    public MultipleStringsResponse(@JsonProperty("records") final List<String> records) {
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
    }

    public List<String> getRecords() {
        return records;
    }

    public void setRecords(List<String> records) {
        // Unlike the constructor, this copies without a null check, so setRecords(null) throws
        // NullPointerException from copyOf.
        this.records = ImmutableList.copyOf(records);
    }


}
