package com.melritix.lanet.server.rest.responses.status;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class ExternalUrlReachabilityStatus extends MetadataWrappedResponse {
    private String externalUrl;
    private boolean isReachable;

    /**
     * Jackson builds instances through this constructor from the JSON keys "externalUrl" and
     * "isReachable" or "reachable". externalUrl is not checked and may be null.
     */
    @JsonCreator
    public ExternalUrlReachabilityStatus(
            @JsonProperty("externalUrl") final String externalUrl,
            @JsonProperty("isReachable") @JsonAlias("reachable") final boolean isReachable
    ) {
        this.externalUrl = externalUrl;
        this.isReachable = isReachable;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public boolean isReachable() {
        return isReachable;
    }
}
