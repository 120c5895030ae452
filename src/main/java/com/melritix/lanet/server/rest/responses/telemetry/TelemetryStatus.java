package com.melritix.lanet.server.rest.responses.telemetry;

/**
 * Whether telemetry collection is enabled; also the body that turns it on or off.
 */
public class TelemetryStatus {

    private boolean enabled;

    public TelemetryStatus() {
    }

    public TelemetryStatus(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
