/*
 * Holds reachability results for several external URLs, which Jackson builds through the annotated
 * constructor from the JSON key externalUrlReachability.
 */
package com.melritix.lanet.server.rest.responses.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

public class MultipleExternalUrlReachabilityStatus extends MetadataWrappedResponse {
    private final List<ExternalUrlReachabilityStatus> externalUrlReachability;

    @JsonCreator
    public MultipleExternalUrlReachabilityStatus(
            @JsonProperty("externalUrlReachability") final List<ExternalUrlReachabilityStatus> externalUrlReachability
    ) {
        // A missing or null list becomes an empty list, and any other list is copied into a Guava
        // ImmutableList. Later changes to the caller's list don't show here, and a null element
        // makes copyOf throw NullPointerException.
        this.externalUrlReachability = externalUrlReachability == null ? ImmutableList.of() : ImmutableList.copyOf(externalUrlReachability);
    }

    public List<ExternalUrlReachabilityStatus> getExternalUrlReachability() {
        return externalUrlReachability;
    }
}
