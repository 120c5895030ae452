/*
 * Pairs a list of logo entries with the id of the default one. Both keys use ALWAYS, so an empty
 * list or a null defaultId still appears in the JSON.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.UUID;

public class LogosResponse extends MetadataWrappedResponse {

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("logos")
    private final List<LogoResponse> logos;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty("defaultId")
    private final UUID defaultId;

    @JsonCreator
    public LogosResponse(List<LogoResponse> logos, UUID defaultId) {
        ValidationUtils.checkNull(logos);
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not show
        // here, and it throws NullPointerException if any element is null.
        this.logos = ImmutableList.copyOf(logos);
        this.defaultId = defaultId;
    }

    public List<LogoResponse> getLogos() {
        return logos;
    }

    public UUID getDefaultId() {
        return defaultId;
    }
}
