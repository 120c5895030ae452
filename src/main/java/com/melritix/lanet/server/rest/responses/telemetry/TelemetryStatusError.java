package com.melritix.lanet.server.rest.responses.telemetry;

/**
 * The telemetry state after a failed change, with the error message.
 */
public class TelemetryStatusError {

    private final boolean enabled;
    private final String errorMessage;

    public TelemetryStatusError(boolean enabled, String errorMessage) {
        this.enabled = enabled;
        this.errorMessage = errorMessage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
