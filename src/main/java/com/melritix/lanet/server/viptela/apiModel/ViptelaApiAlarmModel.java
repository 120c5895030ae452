/*
 * Maps one alarm record from JSON into fields, with snake_case keys bound through @JsonProperty on
 * the getters, which Jackson applies to the matching setters too. Nested lists hold consumed
 * events, values and devices as their own models. The one field with logic is the possible causes,
 * which may arrive as a single value or as an array and is always handed out as a list of strings.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unknown keys are skipped, so only the properties declared by the getters and setters below are
 * filled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiAlarmModel {

    private String component;

    private String type;

    private String severity;

    /**
     * Bound to severity_number; the text severity is a separate key and the two are not checked
     * against each other.
     */
    private Integer severityNumber;

    private String rulename;

    private String eventname;

    private String ruleNameDisplay;

    private String message;

    /**
     * Kept as Object because the JSON may send one value or an array; Jackson stores an array as a
     * List, a string as a String and an object as a Map.
     */
    private Object possibleCauses;

    private Long entryTime;

    private Long statCycleTime;

    private Long receiveTime;

    private Long clearedTime;

    private String id;

    private String uuid;

    private Boolean active;

    private Boolean acknowledged;

    private List<String> clearedEvents;

    private String clearedBy;

    private List<ViptelaApiEventModel> consumedEvents;

    private List<ViptelaApiAlarmValueModel> values;

    private List<ViptelaApiAlarmDeviceModel> devices;

    public String getComponent() {
        return component;
    }

    public String getType() {
        return type;
    }

    public String getSeverity() {
        return severity;
    }

    @JsonProperty("severity_number")
    public Integer getSeverityNumber() {
        return severityNumber;
    }

    public String getRulename() {
        return rulename;
    }

    public String getEventname() {
        return eventname;
    }

    @JsonProperty("rule_name_display")
    public String getRuleNameDisplay() {
        return ruleNameDisplay;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Builds a fresh list on each call, so changing it does not touch the stored value. A
     * Collection gives one entry per element, anything else gives a single entry, and a missing
     * value gives an empty list; e.g. "Link down" gives [Link down] and ["a","b"] gives [a, b].
     * Each element must be non-null because toString is called on it.
     */
    @JsonProperty("possible_causes")
    public List<String> getPossibleCauses() {
        List<String> causes = new ArrayList<>();
        if (possibleCauses != null) {
            if (possibleCauses instanceof Collection) {
                Collection<?> list = (Collection<?>) possibleCauses;
                // Nested objects or numbers in the array become their toString text; their
                // structure is not kept.
                list.forEach(r -> causes.add(r.toString()));
            } else {
                // A JSON object arrives here as a Map, so it becomes one string in Map form such
                // as {k=v}.
                causes.add(possibleCauses.toString());
            }
        }

        return causes;
    }

    @JsonProperty("entry_time")
    public Long getEntryTime() {
        return entryTime;
    }

    public Long getStatCycleTime() {
        return statCycleTime;
    }

    @JsonProperty("receive_time")
    public Long getReceiveTime() {
        return receiveTime;
    }

    @JsonProperty("cleared_time")
    public Long getClearedTime() {
        return clearedTime;
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getAcknowledged() {
        return acknowledged;
    }

    @JsonProperty("cleared_events")
    public List<String> getClearedEvents() {
        return clearedEvents;
    }

    @JsonProperty("cleared_by")
    public String getClearedBy() {
        return clearedBy;
    }

    @JsonProperty("consumed_events")
    public List<ViptelaApiEventModel> getConsumedEvents() {
        return consumedEvents;
    }

    public List<ViptelaApiAlarmValueModel> getValues() {
        return values;
    }

    public List<ViptelaApiAlarmDeviceModel> getDevices() {
        return devices;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setSeverityNumber(Integer severityNumber) {
        this.severityNumber = severityNumber;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public void setEventname(String eventname) {
        this.eventname = eventname;
    }

    public void setRuleNameDisplay(String ruleNameDisplay) {
        this.ruleNameDisplay = ruleNameDisplay;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Accepts any JSON shape; the getter does the normalising when the value is read.
     */
    public void setPossibleCauses(Object possibleCauses) {
        this.possibleCauses = possibleCauses;
    }

    public void setEntryTime(Long entryTime) {
        this.entryTime = entryTime;
    }

    public void setStatCycleTime(Long statCycleTime) {
        this.statCycleTime = statCycleTime;
    }

    public void setReceiveTime(Long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setClearedTime(Long clearedTime) {
        this.clearedTime = clearedTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setAcknowledged(Boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setClearedEvents(List<String> clearedEvents) {
        this.clearedEvents = clearedEvents;
    }

    public void setClearedBy(String clearedBy) {
        this.clearedBy = clearedBy;
    }

    public void setConsumedEvents(List<ViptelaApiEventModel> consumedEvents) {
        this.consumedEvents = consumedEvents;
    }

    public void setValues(List<ViptelaApiAlarmValueModel> values) {
        this.values = values;
    }

    public void setDevices(List<ViptelaApiAlarmDeviceModel> devices) {
        this.devices = devices;
    }
}
