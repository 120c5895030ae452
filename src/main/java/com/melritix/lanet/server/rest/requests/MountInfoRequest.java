/*
 * Holds a mount path, a direction string and a long-term-store flag from a JSON body, built by
 * Jackson through the annotated constructor. It extends MetadataWrappedResponse and inherits
 * whatever that base class defines.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import net.jcip.annotations.Immutable;

@Immutable
public final class MountInfoRequest extends MetadataWrappedResponse {

    private final String path;
    private final String direction;
    private final boolean longTermStore;

    @JsonCreator
    public MountInfoRequest(
            @JsonProperty("path") String path,
            @JsonProperty("direction") String direction,
            @JsonProperty("longTermStore") boolean longTermStore
    ) {
        // No field is checked, so path and direction may be null or empty, and a missing
        // longTermStore arrives as false under Jackson's defaults.
        this.path = path;
        this.direction = direction;
        this.longTermStore = longTermStore;
    }

    public String getPath() {
        return path;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * The getter uses the get prefix for a boolean, and bean-style serialisers still derive the
     * property name longTermStore from it.
     */
    public boolean getLongTermStore() {
        return longTermStore;
    }
}
