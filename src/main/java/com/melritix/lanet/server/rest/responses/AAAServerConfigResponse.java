/*
 * Groups a list of server entries with one general config object; Jackson builds it from the
 * "servers" and "generalConfig" properties, and getServers writes the list back under the same
 * "servers" name.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class AAAServerConfigResponse extends MetadataWrappedResponse {

    private final List<AAAServerResponse> records;
    private final AAAGeneralConfigResponse generalConfig;

    @JsonCreator
    public AAAServerConfigResponse(
            @JsonProperty("servers") List<AAAServerResponse> records,
            @JsonProperty("generalConfig") AAAGeneralConfigResponse generalConfig) {
        ValidationUtils.checkNull(generalConfig);

        // A null or absent servers list becomes an empty list; otherwise Guava copies it, which
        // throws NullPointerException if any element is null.
        this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
        this.generalConfig = generalConfig;
    }

    public List<AAAServerResponse> getServers() {
        return records;
    }

    public AAAGeneralConfigResponse getGeneralConfig() {
        return generalConfig;
    }
}
