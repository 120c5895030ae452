/*
 * Immutable JSON wrapper for a list of server directory responses, built by Jackson from a
 * "serverDirectories" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleServerDirectoriesResponse extends MetadataWrappedResponse {

    private final List<ServerDirectoryResponse> serverDirectories;

    @JsonCreator
    public MultipleServerDirectoriesResponse(@JsonProperty("serverDirectories") final List<ServerDirectoryResponse> serverDirectories) {
        // Null becomes an empty list, so getServerDirectories() never returns null; copyOf makes a
        // snapshot independent of the caller's list.
        this.serverDirectories = serverDirectories == null ? ImmutableList.of() : ImmutableList.copyOf(serverDirectories);
    }

    public List<ServerDirectoryResponse> getServerDirectories() {
        return serverDirectories;
    }

}
