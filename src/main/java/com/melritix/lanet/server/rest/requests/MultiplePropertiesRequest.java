/*
 * Carries a list of server property entries from a JSON body and keeps them in an unmodifiable
 * Guava list built once in the constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.lanet.server.rest.responses.ServerPropertyResponse;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MultiplePropertiesRequest {

    private final List<ServerPropertyResponse> serverProperties;

    @JsonCreator
    public MultiplePropertiesRequest(
            @JsonProperty("serverProperties") List<ServerPropertyResponse> serverProperties
    ) {
        // A missing or null list becomes an empty list, so the getter returns a non-null list.
        // ImmutableList.copyOf snapshots the input, and it throws NullPointerException on a null
        // element.
        this.serverProperties = (serverProperties == null)? ImmutableList.of() : ImmutableList.copyOf(serverProperties);
    }

    public List<ServerPropertyResponse> getServerProperties() {
        return serverProperties;
    }
}
