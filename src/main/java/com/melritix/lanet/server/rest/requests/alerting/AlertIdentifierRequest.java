/*
 * Carries one alert identifier from a REST request: id, name, type, enabled and sharing flags,
 * rank, instance name, severity, courier ids, filter name, cool-down minutes and a type-specific
 * config. The public constants are the JSON key names that
 * AlertIdentifierConfigRequestDeserializer reads, and that deserializer builds instances through
 * the all-arguments constructor. The annotated fields and the no-argument constructor serve
 * annotation-based Jackson binding. Apart from setId and setName, the state is read-only after
 * construction.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class AlertIdentifierRequest
{
    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String TYPE_FIELD = "type";
    public static final String ENABLED_FIELD = "enabled";
    public static final String RANK_FIELD = "rank";
    public static final String INSTANCE_NAME_FIELD = "instanceName";
    public static final String CONFIG_FIELD = "config";
    public static final String SEVERITY_FIELD = "severity";
    public static final String COURIER_IDS_FIELD = "courierIds";
    public static final String FILTER_NAME = "filterName";
    public static final String COOL_DOWN_TIME_FIELD = "coolDownMinutes";
    /**
     * Not a JSON key but a severity value: a request with this severity skips the
     * DefaultAlertLabel check in the deserializer.
     */
    public static final String MULTIPLE_SEVERITIES = "MULTIPLE";
    public static final String USE_DEFAULT_SHARING_CONFIG = "useDefaultSharingConfig";

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private AlertIdentifierType type;

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("useDefaultSharingConfig")
    private boolean useDefaultSharingConfig;

    @JsonProperty(value = "rank", required = true)
    private Integer rank;

    @JsonProperty("instanceName")
    private String instanceName;

    /**
     * Declared as the interface; the deserializer chooses the concrete class from the type.
     */
    @JsonProperty("config")
    private AlertIdentifierConfigRequest configRequest;

    @JsonProperty("severity")
    private String severity;

    @JsonProperty("courierIds")
    private List<UUID> courierIds;

    @JsonProperty("filterName")
    private String filterName;

    @JsonProperty("coolDownMinutes")
    private Integer coolDownMinutes;

    /**
     * Lets Jackson create an empty instance and then fill the annotated fields.
     */
    public AlertIdentifierRequest()
    {
    }

    /**
     * Stores every argument as given, including the courierIds list reference, with no validation;
     * the deserializer makes its checks before calling this.
     */
    public AlertIdentifierRequest(
        UUID id,
        String name,
        AlertIdentifierType type,
        boolean enabled,
        boolean useDefaultSharingConfig,
        Integer rank,
        String instanceName,
        AlertIdentifierConfigRequest config,
        String severity,
        List<UUID> courierIds,
        String filterName,
        Integer coolDownMinutes
    )
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.enabled = enabled;
        this.useDefaultSharingConfig = useDefaultSharingConfig;
        this.rank = rank;
        this.instanceName = instanceName;
        configRequest = config;
        this.severity = severity;
        this.courierIds = courierIds;
        this.filterName = filterName;
        this.coolDownMinutes = coolDownMinutes;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public AlertIdentifierType getType()
    {
        return type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public Integer getRank()
    {
        return rank;
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    public AlertIdentifierConfigRequest getConfig()
    {
        return configRequest;
    }

    public String getSeverity()
    {
        return severity;
    }

    public List<UUID> getCourierIds()
    {
        return courierIds;
    }

    public String getFilterName()
    {
        return filterName;
    }

    public Integer getCoolDownMinutes()
    {
        return coolDownMinutes;
    }

    public boolean getUseDefaultSharingConfig()
    {
        return useDefaultSharingConfig;
    }

    /**
     * Compares all twelve fields; type is an enum, so == is enough, and config equality depends on
     * the config class's own equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        AlertIdentifierRequest that = (AlertIdentifierRequest) o;
        return enabled == that.enabled &&
            useDefaultSharingConfig == that.useDefaultSharingConfig &&
            Objects.equals(id, that.id) &&
            Objects.equals(name, that.name) &&
            type == that.type &&
            Objects.equals(configRequest, that.configRequest) &&
            Objects.equals(severity, that.severity) &&
            Objects.equals(courierIds, that.courierIds) &&
            Objects.equals(filterName, that.filterName) &&
            Objects.equals(coolDownMinutes, that.coolDownMinutes) &&
            Objects.equals(rank, that.rank) &&
            Objects.equals(instanceName, that.instanceName);
    }

    /**
     * Hashes every field except configRequest; this still agrees with equals, since equal objects
     * have equal values in every hashed field.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(id, name, type, enabled, useDefaultSharingConfig, severity, courierIds, filterName, coolDownMinutes, rank, instanceName);
    }
}
