/*
 * Immutable REST view of one labeled alert threshold: its enabled flag, severity, numeric value,
 * label and timeOverMinutes. The convenience constructor pulls these out of a
 * LabeledAlertThreshold and delegates to the full constructor. That constructor wraps
 * timeOverMinutes with a hide flag chosen by the caller, such as
 * ThresholdIdentifierConfigResponse.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.rest.JsonHideableField;
import com.melritix.lanet.server.rest.JsonHideableFieldImpl;

import net.jcip.annotations.Immutable;

@Immutable
public final class ThresholdResponse {
    @JsonProperty("enabled")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final Boolean enabled;
    @JsonProperty("severity")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final DefaultAlertLabel severity;
    @JsonProperty("value")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final Double value;
    @JsonProperty("label")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final String label;

    @JsonProperty("timeOverMinutes")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final JsonHideableField timeOverMinutes;

    /**
     * The threshold's type becomes the severity and its event property label becomes the label.
     * Any numeric value is widened to Double through doubleValue, so an Integer 3 becomes 3.0,
     * while a null value stays null and is omitted from JSON.
     */
    public ThresholdResponse(LabeledAlertThreshold<?> labeledAlertThreshold, boolean shouldHideTimeOverMinutes) {
        this(
                labeledAlertThreshold.getEnabled(),
                shouldHideTimeOverMinutes,
                labeledAlertThreshold.getType(),
                labeledAlertThreshold.getValue() != null ? Double.valueOf(labeledAlertThreshold.getValue().doubleValue()) : null,
                labeledAlertThreshold.getEventPropertyLabel(),
                labeledAlertThreshold.getTimeOverMinutes()
        );

    }

    public ThresholdResponse(Boolean enabled, boolean shouldHideTimeOverMinutes, DefaultAlertLabel serverity, Double value, String label,
            Integer timeOverMinutes) {
        this.enabled = enabled;
        this.value = value;
        this.label = label;
        this.severity = serverity;
        // The minutes value goes into the wrapper with the hide flag rather than being dropped, so
        // the wrapper still holds it when hidden. This field is written under NON_EMPTY, while the
        // other fields are omitted only when null.
        this.timeOverMinutes = new JsonHideableFieldImpl<>(Integer.class, timeOverMinutes, shouldHideTimeOverMinutes);
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public DefaultAlertLabel getSeverity() {
        return severity;
    }

    public Double getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public JsonHideableField getTimeOverMinutes() {
        return timeOverMinutes;
    }

}
