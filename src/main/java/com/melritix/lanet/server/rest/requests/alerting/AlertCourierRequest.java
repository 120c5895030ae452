/*
 * Describes one alert courier in a REST request: an id, an AlertCourierType, an enabled flag and a
 * config object. Jackson picks the config's concrete class from the sibling "type" value. The
 * three string constants are used as the subtype names in the annotations, and a static check ties
 * each one to the AlertCourierType constant of the same name so the JSON type value and the enum
 * stay in step.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

/**
 * Have a consideration when changing this - the enum type names must match the POJO names.
 */
public class AlertCourierRequest
{
    private static final String EMAIL_COURIER_TYPE_STRING = "PAGER_DUTY_EMAIL";
    private static final String SNMP_TRAP_COURIER_TYPE_STRING = "SNMP_TRAP";
    private static final String SERVICE_NOW_COURIER_TYPE_STRING = "SERVICE_NOW";

    /**
     * Runs once at class initialisation; a mismatch throws here, so the first use of the class
     * fails with an ExceptionInInitializerError.
     */
    static
    {
        if (!EMAIL_COURIER_TYPE_STRING.equals(AlertCourierType.PAGER_DUTY_EMAIL.name())
            || !SNMP_TRAP_COURIER_TYPE_STRING.equals(AlertCourierType.SNMP_TRAP.name())
            || !SERVICE_NOW_COURIER_TYPE_STRING.equals(AlertCourierType.SERVICE_NOW.name()))
        {
            throw new RuntimeException("Mismatched name, does not match AlertCourierType enum");
        }
    }

    @JsonProperty("id")
    private String id;

    @JsonProperty("type")
    private AlertCourierType type;

    /**
     * With EXTERNAL_PROPERTY the type id is the sibling "type" key, e.g. "SNMP_TRAP" selects
     * SnmpTrapCourierConfigRequest; a missing or unregistered type yields
     * EmptyCourierConfigRequest.
     */
    @JsonProperty("config")
    @JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
        property = "type",
        defaultImpl = EmptyCourierConfigRequest.class
    )
    @JsonSubTypes({
        @JsonSubTypes.Type(value = EmailCourierConfigRequest.class, name = EMAIL_COURIER_TYPE_STRING),
        @JsonSubTypes.Type(value = SnmpTrapCourierConfigRequest.class, name = SNMP_TRAP_COURIER_TYPE_STRING),
        @JsonSubTypes.Type(value = ServiceNowCourierConfigRequest.class, name = SERVICE_NOW_COURIER_TYPE_STRING)
    })
    private AlertCourierConfigRequest config;

    @JsonProperty("enabled")
    private boolean enabled;

    public String getId()
    {
        return id;
    }

    public AlertCourierType getType()
    {
        return type;
    }

    public AlertCourierConfigRequest getConfig()
    {
        return config;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
