/*
 * Connection states reported for the analytics server, each paired with a display name.
 * mapControllerStatusToConnectionState derives them from a gRPC controller state.
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.util.ValidationUtils;

public enum AnalyticsConnectionState {

    CONNECTING("Connecting"),
    CONNECTED("Connected"),
    ERROR("Error"),
    DOWN("Down");

    private final String name;

    AnalyticsConnectionState(String name) {
        ValidationUtils.checkNull(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
