/*
 * Request body carrying a single UUID read from the JSON property id through the Jackson creator
 * constructor; the value cannot change afterwards.
 */
package com.melritix.lanet.server.rest.requests.logo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class UpdateDefaultLogoIdRequest {
    private final UUID id;

    @JsonCreator
    public UpdateDefaultLogoIdRequest(@JsonProperty("id") UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
