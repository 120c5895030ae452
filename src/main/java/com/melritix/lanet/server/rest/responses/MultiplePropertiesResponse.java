/*
 * Immutable JSON wrapper pairing a list of server property responses with an "applied" flag;
 * Jackson fills both through the annotated constructor, and the isApplied() getter maps back to
 * the same "applied" key.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MultiplePropertiesResponse extends MetadataWrappedResponse {

    private final List<ServerPropertyResponse> serverProperties;
    private final boolean isApplied;

    @JsonCreator
    public MultiplePropertiesResponse(@JsonProperty("serverProperties") final List<ServerPropertyResponse> serverProperties,
                                      @JsonProperty("applied") final boolean isApplied) {
        // Null becomes an empty list; non-null input is snapshotted, so neither the caller's later
        // edits nor callers of getServerProperties() can change it.
        this.serverProperties = serverProperties == null ? ImmutableList.of() : ImmutableList.copyOf(serverProperties);
        this.isApplied = isApplied;
    }

    public List<ServerPropertyResponse> getServerProperties() {
        return serverProperties;
    }

    public boolean isApplied() {
        return isApplied;
    }

}
