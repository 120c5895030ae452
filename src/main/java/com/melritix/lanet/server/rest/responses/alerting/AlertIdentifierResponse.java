/*
 * Holds the full REST form of an alert identifier. The constructor copies sixteen values into
 * fields without checking or converting any of them, and Jackson writes each field under its
 * @JsonProperty name. Ten fields carry a bare @JsonInclude, whose default rule is ALWAYS, and
 * appear even when null. description, instanceName, filterName, coolDownMinutes, customOidId and
 * sdwanAlarmType are marked NON_EMPTY and are dropped when null; the string fields are also
 * dropped when empty.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;

import java.util.List;
import java.util.UUID;

/**
 * Full representation of an alert identifier, which may or may not be of a particular alert category.
 *
 * It includes the identifier's type, category, and type-specific configuration.
 */
public class AlertIdentifierResponse extends MetadataWrappedResponse {

    @JsonInclude
    @JsonProperty("id")
    private String id;

    @JsonInclude
    @JsonProperty("name")
    private String name;

    @JsonInclude
    @JsonProperty("type")
    private AlertIdentifierType type;

    @JsonInclude
    @JsonProperty("category")
    private AlertCategory category;

    /**
     * Dropped from the JSON when null or "", so clients should read a missing key as no
     * description.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("description")
    private String description;

    @JsonInclude
    @JsonProperty("enabled")
    private boolean enabled;

    @JsonInclude
    @JsonProperty("useDefaultSharingConfig")
    private boolean useDefaultSharingConfig;

    /**
     * Boxed, so unlike enabled it can be null. With ALWAYS inclusion, a null rank is written as
     * null rather than left out.
     */
    @JsonInclude
    @JsonProperty("rank")
    private Integer rank;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("instanceName")
    private String instanceName;

    @JsonInclude
    @JsonProperty("config")
    private AlertIdentifierConfigResponse config;

    @JsonInclude
    @JsonProperty("severity")
    private String severity;

    /**
     * The caller's list is stored directly, not copied, so later changes to that list also change
     * this response's output.
     */
    @JsonInclude
    @JsonProperty("courierIds")
    private List<String> courierIds;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("filterName")
    private String filterName;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("coolDownMinutes")
    private Integer coolDownMinutes;

    /**
     * Like sdwanAlarmType below, this key is absent from the JSON when the value is null, rather
     * than written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("customOidId")
    private UUID customOidId;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("sdwanAlarmType")
    private SdwanAlarmType sdwanAlarmType;

    /**
     * Parameters follow the field order. Nothing is null-checked, so a null id, type or config
     * reaches the JSON as null.
     */
    public AlertIdentifierResponse(final String id,
                                   final String name,
                                   final AlertIdentifierType type,
                                   final AlertCategory category,
                                   final String description,
                                   final boolean enabled,
                                   final boolean useDefaultSharingConfig,
                                   final Integer rank,
                                   final String instanceName,
                                   final AlertIdentifierConfigResponse config,
                                   final String severity,
                                   final List<String> courierIds,
                                   final String filterName,
                                   final Integer coolDownMinutes,
                                   final UUID customOidId,
                                   final SdwanAlarmType sdwanAlarmType) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.category = category;
        this.description = description;
        this.enabled = enabled;
        this.useDefaultSharingConfig = useDefaultSharingConfig;
        this.rank = rank;
        this.instanceName = instanceName;
        this.config = config;
        this.severity = severity;
        this.courierIds = courierIds;
        this.filterName = filterName;
        this.coolDownMinutes = coolDownMinutes;
        this.customOidId = customOidId;
        this.sdwanAlarmType = sdwanAlarmType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AlertIdentifierType getType() {
        return type;
    }

    public AlertCategory getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean useDefaultSharingConfig() {
        return useDefaultSharingConfig;
    }

    public Integer getRank() {
        return rank;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public AlertIdentifierConfigResponse getConfig() {
        return config;
    }

    public String getSeverity() {
        return severity;
    }

    public List<String> getCourierIds() {
        return courierIds;
    }

    public String getFilterName() {
        return filterName;
    }

    public Integer getCoolDownMinutes() {
        return coolDownMinutes;
    }

    public UUID getCustomOidId() { return customOidId; }

    public SdwanAlarmType getSdwanAlarmType() {
        return sdwanAlarmType;
    }
}
