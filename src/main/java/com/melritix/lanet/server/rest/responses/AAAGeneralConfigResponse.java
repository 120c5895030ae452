/*
 * Carries two integer settings, retryCount and socketTimeout, which Jackson fills through the
 * annotated constructor from the JSON properties of the same names.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jcip.annotations.Immutable;

@Immutable
public class AAAGeneralConfigResponse extends MetadataWrappedResponse {

    private final int retryCount;
    private final int socketTimeout;

    /**
     * No range check is made, so zero or negative values pass through unchanged.
     */
    @JsonCreator
    public AAAGeneralConfigResponse(
            @JsonProperty("retryCount") int retryCount,
            @JsonProperty("socketTimeout") int socketTimeout) {
        this.retryCount = retryCount;
        this.socketTimeout = socketTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
