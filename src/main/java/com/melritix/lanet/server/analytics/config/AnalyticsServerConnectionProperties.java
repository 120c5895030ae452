/*
 * Immutable value holding the analytics server's host name, port and auth token, with equality
 * over all three fields. The constructor refuses ports that AnalyticsConnectionUtils.isPortValid
 * rejects, so every instance carries a valid port, including instances read back from the store.
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class AnalyticsServerConnectionProperties {

    private final String hostName;
    private final int port;
    private final String authToken;

    public AnalyticsServerConnectionProperties(String hostName, int port, String authToken) {
        ValidationUtils.checkNull(hostName);
        ValidationUtils.checkNull(authToken);

        // An out-of-range port fails with IllegalArgumentException before any field is set.
        if (!AnalyticsConnectionUtils.isPortValid(port)) {
            throw new IllegalArgumentException("Port is out of range.");
        }

        this.hostName = hostName;
        this.port = port;
        this.authToken = authToken;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AnalyticsServerConnectionProperties that = (AnalyticsServerConnectionProperties) o;
        // The token is part of equality. Properties that differ only in token therefore count as a
        // change, and the manager persists them and notifies listeners.
        return port == that.port &&
                Objects.equals(hostName, that.hostName) &&
                Objects.equals(authToken, that.authToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, port, authToken);
    }

    // toString omits the authToken
    @Override
    public String toString() {
        return "AnalyticsServerConnectionProperties[hostName='" + hostName + "', port=" + port + "]";
    }
}
