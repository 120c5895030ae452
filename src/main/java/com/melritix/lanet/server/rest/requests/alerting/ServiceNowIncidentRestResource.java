/*
 * Request body for creating an incident through the ServiceNow REST API. The getters carry the
 * snake_case field names the JSON payload uses. Free-form extra fields travel in a separate string
 * map exposed through the dynamic-incident interface. The object is built empty and filled through
 * its setters.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.ServiceNowDynamicIncidentRestResource;

import java.util.Map;

public class ServiceNowIncidentRestResource implements ServiceNowDynamicIncidentRestResource {
    /**
     * Preset by the constructor, so a fresh instance already carries a display value before any
     * setter runs.
     */
    private String correlationDisplay;
    private String correlationId;
    private String shortDescription;
    private String description;
    private Integer state;
    private Map<String, String> dynamicProperties;

    public ServiceNowIncidentRestResource() {
        this.correlationDisplay = "LiveNX";
    }

    /**
     * The JSON names sit on the getters, so they govern output. The setters carry no annotation,
     * so input binding falls back to the bean property names.
     */
    @JsonProperty("correlation_id")
    public String getCorrelationId() {
        return correlationId;
    }

    @JsonProperty("short_description")
    public String getShortDescription() {
        return shortDescription;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("state")
    public Integer getState() {
        return state;
    }

    @JsonProperty("correlation_display")
    public String getCorrelationDisplay() {
        return correlationDisplay;
    }

    public void setCorrelationDisplay(String correlationDisplay) {
        this.correlationDisplay = "LiveNX";
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * Keeps whatever map reference it is given, including null.
     */
    public void setDynamicProperties(Map<String, String> dynamicProperties) {
        this.dynamicProperties = dynamicProperties;
    }

    @Override
    public Map<String, String> getDynamicProperties() {
        return dynamicProperties;
    }
}
