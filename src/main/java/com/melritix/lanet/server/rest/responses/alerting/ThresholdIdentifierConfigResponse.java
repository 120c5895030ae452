/*
 * Wraps each threshold of an alert identifier configuration in a ThresholdResponse and decides
 * where timeOverMinutes appears. A value shared by all thresholds moves to the top level and is
 * hidden on each threshold. A definition without time-based threshold support hides it on every
 * threshold.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDefinition;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;

import java.util.List;

public class ThresholdIdentifierConfigResponse implements AlertIdentifierConfigResponse {

    @JsonProperty("thresholds")
    private final List<ThresholdResponse> thresholds;
    @JsonProperty(value = "filter")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private AlertIdentifierFilterConfig alertIdentifierFilterConfig;
    @JsonProperty("timeOverMinutes")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Integer timeOverMinutes;

    public ThresholdIdentifierConfigResponse(AlertIdentifierConfig alertIdentifierConfig, AlertDefinition alertDefinition,
            AlertIdentifierFilterConfig alertIdentifierFilterConfig) {
        ValidationUtils.checkAllNull(alertIdentifierConfig, alertDefinition);
        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
        boolean hide = false;
        // The isEmpty check keeps get(0) off an empty list. With thresholds of 5 and 5, the
        // top-level value becomes 5 and both hide theirs; this happens even when the definition
        // lacks time-based support. With 5 and 10 the top-level value stays null and is omitted,
        // and each threshold keeps its own unless support is lacking.
        if (CollectionUtils.allElementsEqualBy(alertIdentifierConfig.getThresholds(), LabeledAlertThreshold::getTimeOverMinutes)
                && !alertIdentifierConfig.getThresholds().isEmpty()) {
            timeOverMinutes = alertIdentifierConfig.getThresholds().get(0).getTimeOverMinutes();
            hide = true;
        }
        // The flag is copied into a variable that is assigned once, because the lambda below can
        // only capture effectively final locals and hide is reassigned.
        boolean hideTimeOverMinutes = hide;
        this.thresholds = alertIdentifierConfig.getThresholds().stream()
                .map(threshold -> new ThresholdResponse(threshold, hideTimeOverMinutes || !alertDefinition.isSupportsTimeBasedThresholds()))
                .collect(ImmutableCollectors.toImmutableList());
    }

    public List<ThresholdResponse> getThresholds() {
        return thresholds;
    }

    public AlertIdentifierFilterConfig getAlertIdentifierFilterConfig() {
        return alertIdentifierFilterConfig;
    }

    public Integer getTimeOverMinutes() {
        return timeOverMinutes;
    }
}
