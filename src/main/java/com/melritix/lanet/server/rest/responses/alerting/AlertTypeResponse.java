/*
 * Carries one alert type, its category and whether it is enabled, as a metadata-wrapped REST
 * response. All three keys are written to JSON even when the value is null, and the fields have no
 * setters, so a changed value means building a new instance.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class AlertTypeResponse extends MetadataWrappedResponse {

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "type")
    private AlertIdentifierType type;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "category")
    private AlertCategory category;

    @JsonInclude(JsonInclude.Include.ALWAYS)
    @JsonProperty(value = "enabled")
    private boolean enabled;

    public AlertTypeResponse(AlertIdentifierType type, AlertCategory category, boolean enabled) {
        this.type = type;
        this.category = category;
        this.enabled = enabled;
    }

    public AlertCategory getCategory() {
        return category;
    }

    public AlertIdentifierType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a copy with only the category replaced, carrying over type and enabled and leaving
     * this instance unchanged.
     */
    public AlertTypeResponse withCategory(AlertCategory alertCategory) {
        return new AlertTypeResponse(type, alertCategory, enabled);
    }
}
