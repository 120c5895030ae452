/*
 * Wraps one AppMailerConfigResponse so that it serializes nested under the single JSON key
 * "appMailerConfig".
 */
package com.melritix.lanet.server.rest.responses.emailer;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppMailerConfigResponseWrapper {
    @JsonProperty("appMailerConfig")
    private final AppMailerConfigResponse appMailerConfig;

    public AppMailerConfigResponseWrapper(AppMailerConfigResponse appMailerConfig) {
        this.appMailerConfig = appMailerConfig;
    }

    public AppMailerConfigResponse getAppMailerConfig() {
        return appMailerConfig;
    }
}
