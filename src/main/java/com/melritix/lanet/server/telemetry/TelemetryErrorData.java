/*
 * Carries one telemetry error message as the payload of an error event, with a fixed format
 * version of 1.
 */
package com.melritix.lanet.server.telemetry;

public class TelemetryErrorData {
    private final String version = "1";
    private String error;

    public TelemetryErrorData(String error) {
        this.error = error;
    }

    public String getVersion() {
        return version;
    }

    public String getError() {
        return error;
    }
}
