/*
 * Holds the keys of one event as plain strings, each in a private field with a public getter and
 * setter, so a bean serializer can write it as a POST payload. The field and accessor names keep
 * the underscores, so bean property names such as metric_name and time_of_event match the payload
 * keys without renaming.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

/**
 * Representation of a REST resource that can be placed in a POST payload
 * to create or correlate an event.
 */
public class ServiceNowEventRestResource {
    /**
     * No setter validates or converts its argument: null and empty strings are stored exactly as
     * given, and each key is independent of the others.
     */
    private String source;
    private String event_class;//class is not allowed in a java bean so event_class is used instead of class
    private String metric_name;
    private String type;
    private String message_key;
    private String severity;
    private String additional_info;
    /**
     * Kept as free text; no date or time format is parsed or enforced here.
     */
    private String time_of_event;
    private String resolution_state;
    private String node;
    private String resource;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getMetric_name() {
        return metric_name;
    }

    public void setMetric_name(String metric_name) {
        this.metric_name = metric_name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage_key() {
        return message_key;
    }

    public void setMessage_key(String message_key) {
        this.message_key = message_key;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getAdditional_info() {
        return additional_info;
    }

    public void setAdditional_info(String additional_info) {
        this.additional_info = additional_info;
    }

    public String getTime_of_event() {
        return time_of_event;
    }

    public void setTime_of_event(String time_of_event) {
        this.time_of_event = time_of_event;
    }

    public String getResolution_state() {
        return resolution_state;
    }

    public void setResolution_state(String resolution_state) {
        this.resolution_state = resolution_state;
    }

    /**
     * The bean property read here is named event_class; nothing in this class maps it to any other
     * key.
     */
    public String getEvent_class() {
        return event_class;
    }

    public void setEvent_class(String event_class) {
        this.event_class = event_class;
    }
}
