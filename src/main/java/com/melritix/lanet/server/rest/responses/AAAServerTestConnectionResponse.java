/*
 * Reports which servers passed and which failed a connection test as two string lists, filled by
 * Jackson from the passedServers and failedServers properties.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class AAAServerTestConnectionResponse extends MetadataWrappedResponse {
    private List<String> passedServers;
    private List<String> failedServers;

    @JsonCreator
    public AAAServerTestConnectionResponse(
            @JsonProperty("passedServers") List<String> passedServers,
            @JsonProperty("failedServers") List<String> failedServers) {
        // Each list is replaced by an empty list when null and otherwise copied by Guava into an
        // immutable list, so null elements throw NullPointerException.
        this.passedServers = passedServers == null ? ImmutableList.of() : ImmutableList.copyOf(passedServers);
        this.failedServers = failedServers == null ? ImmutableList.of() : ImmutableList.copyOf(failedServers);
    }

    public List<String> getPassedServers() {
        return passedServers;
    }

    public List<String> getFailedServers() {
        return failedServers;
    }
}
