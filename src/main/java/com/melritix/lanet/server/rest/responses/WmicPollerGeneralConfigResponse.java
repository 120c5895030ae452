/*
 * JSON view of the general poller settings, an on/off flag and a polling interval in minutes, set
 * once through the @JsonCreator constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * General WMI poller config response.
 */
public class WmicPollerGeneralConfigResponse extends MetadataWrappedResponse {

    private final boolean enabled;
    private final int pollIntervalMinutes;

    /**
     * Both values are stored as given. pollIntervalMinutes has no range check, so 0 or a negative
     * number passes through unchanged.
     */
    @JsonCreator
    public WmicPollerGeneralConfigResponse(@JsonProperty(value = "enabled") boolean enabled,
            @JsonProperty(value = "pollIntervalMinutes") int pollIntervalMinutes) {
        this.enabled = enabled;
        this.pollIntervalMinutes = pollIntervalMinutes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPollIntervalMinutes() {
        return pollIntervalMinutes;
    }
}
