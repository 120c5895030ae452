/*
 * Immutable JSON wrapper for the list of result-key responses, read by Jackson from an
 * "availableResultKeys" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleResultKeysResponse extends MetadataWrappedResponse {

    private final List<ResultKeysResponse> availableResultKeys;

    @JsonCreator
    public MultipleResultKeysResponse(@JsonProperty("availableResultKeys") final List<ResultKeysResponse> availableResultKeys) {
        // Null maps to an empty list, so getAvailableResultKeys() never returns null; a non-null
        // list is snapshotted by copyOf.
        this.availableResultKeys = availableResultKeys == null ? ImmutableList.of() : ImmutableList.copyOf(availableResultKeys);
    }

    public List<ResultKeysResponse> getAvailableResultKeys() {
        return availableResultKeys;
    }

}
