/*
 * Builds the identifier configuration response for an alert without thresholds. The thresholds
 * list is always empty, and the filter is written only when non-null. timeOverMinutes appears only
 * if the alert definition supports time-based thresholds and a non-null value is passed. For
 * example, a definition without that support and a timeOverMinutes of 15 yield JSON with
 * thresholds [] and no timeOverMinutes key.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDefinition;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;

import java.util.Collections;
import java.util.List;

public class NoThresholdAlertIdentifierConfigResponse implements AlertIdentifierConfigResponse {

    @JsonProperty("thresholds")
    private final List<ThresholdResponse> thresholds;

    @JsonProperty(value = "filter")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final AlertIdentifierFilterConfig alertIdentifierFilterConfig;
    @JsonProperty("timeOverMinutes")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer timeOverMinutes;

    public NoThresholdAlertIdentifierConfigResponse(AlertDefinition alertDefinition, Integer timeOverMinutes,
            AlertIdentifierFilterConfig alertIdentifierFilterConfig) {
        ValidationUtils.checkNull(alertDefinition);
        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
        boolean hideTimeOverMinutes = !alertDefinition.isSupportsTimeBasedThresholds();
        if (!hideTimeOverMinutes) {
            this.timeOverMinutes = timeOverMinutes;
        }
        this.thresholds = Collections.emptyList();
    }

}
