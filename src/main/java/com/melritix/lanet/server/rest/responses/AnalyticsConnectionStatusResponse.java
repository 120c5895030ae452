/*
 * Mutable holder that a caller fills through its setters and that is written out through its
 * getters. Every field starts at its Java default, so configured is false and all the others are
 * null until set.
 */
package com.melritix.lanet.server.rest.responses;

/**
 * State of the connection to the LiveNA (analytics) server, with the last error and, when
 * known, the server's version and uptime.
 */
public class AnalyticsConnectionStatusResponse extends MetadataWrappedResponse {

    /**
     * False by default, so a new instance reports not configured until setConfigured(true) is
     * called.
     */
    private boolean configured;
    /**
     * A plain string, so no set of states is enforced here; whatever the caller passes is written
     * out unchanged.
     */
    private String connectionState;
    private String errorMessage;
    private String errorMessageDetail;
    private String analyticsVersion;
    /**
     * Boxed so that null can mark an uptime that is not known; a primitive long would default to 0
     * and look like a real uptime.
     */
    private Long analyticsUptimeMillis;

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessageDetail() {
        return errorMessageDetail;
    }

    public void setErrorMessageDetail(String errorMessageDetail) {
        this.errorMessageDetail = errorMessageDetail;
    }

    public String getAnalyticsVersion() {
        return analyticsVersion;
    }

    public void setAnalyticsVersion(String analyticsVersion) {
        this.analyticsVersion = analyticsVersion;
    }

    public Long getAnalyticsUptimeMillis() {
        return analyticsUptimeMillis;
    }

    public void setAnalyticsUptimeMillis(Long analyticsUptimeMillis) {
        this.analyticsUptimeMillis = analyticsUptimeMillis;
    }
}
