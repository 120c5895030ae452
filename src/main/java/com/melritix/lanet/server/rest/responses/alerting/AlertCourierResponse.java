/*
 * Builds the REST form of an alert courier from its AlertCourierConfig model. The static factory
 * buildFromCourierConfig first calls buildCourierConfigResponse, which switches on the courier
 * type to choose a type-specific config response. It then passes that config, the id, the type and
 * the enabled flag to the constructor, which adds the scope taken from the type. Jackson writes
 * the annotated fields out as id, type, scope, config and enabled.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierScope;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourierOptions;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.UUID;

public class AlertCourierResponse extends MetadataWrappedResponse {

    @JsonProperty("id")
    private String id;

    @JsonProperty("type")
    private AlertCourierType type;

    @JsonProperty("scope")
    private AlertCourierScope scope;

    @JsonProperty("config")
    private AlertCourierConfigResponse config;

    @JsonProperty("enabled")
    private boolean enabled;

    /**
     * id and type are both dereferenced here, so both must be non-null. The id is kept as its
     * string form. scope is always read from type.getScope(), so type and scope cannot disagree in
     * the output.
     */
    public AlertCourierResponse(UUID id,
                                AlertCourierType type,
                                AlertCourierConfigResponse config,
                                boolean isEnabled) {
        this.id = id.toString();
        this.type = type;
        this.scope = type.getScope();
        this.config = config;
        this.enabled = isEnabled;
    }

    public String getId() {
        return id;
    }

    public AlertCourierType getType() {
        return type;
    }

    public AlertCourierConfigResponse getConfig() {
        return config;
    }

    public AlertCourierScope getScope() {
        return scope;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Factory method to build response from a courier config model object.
     * @param courierConfig the courier config model object
     * @return an alert courier response matching the model object
     */
    @JsonIgnore
    public static AlertCourierResponse buildFromCourierConfig(AlertCourierConfig courierConfig) {
        ValidationUtils.checkAllNull(new Object[]{courierConfig});

        // The config is built before the response object. An unhandled type or a mismatched
        // options object therefore throws before any response exists.
        AlertCourierConfigResponse configResponse = buildCourierConfigResponse(courierConfig);

        AlertCourierResponse response = new AlertCourierResponse(
                courierConfig.getId(),
                courierConfig.getType(),
                configResponse,
                courierConfig.isEnabled());

        return response;
    }

    /**
     * Utility method to build a courier config response from the courier's type and options.
     * @param courierConfig the courier config from which to extract config parameters
     * @return a courier configuration object, or null for syslog couriers
     */
    @JsonIgnore
    private static AlertCourierConfigResponse buildCourierConfigResponse(AlertCourierConfig courierConfig) {
        ValidationUtils.checkNull(courierConfig);

        // Each branch that needs options casts getCourierOptions() to the class that belongs to
        // its type. An options object of another class throws ClassCastException.
        switch (courierConfig.getType()) {
            // LOGGING and WEBHOOK share one branch and get an EmptyCourierConfigResponse rather
            // than null.
            case LOGGING:
            case WEBHOOK:
                return new EmptyCourierConfigResponse();
            case PAGER_DUTY_EMAIL:
                EmailCourierOptions emailCourierOptions = (EmailCourierOptions) courierConfig.getCourierOptions();
                return new EmailCourierConfigResponse(emailCourierOptions);
            case SERVICE_NOW:
                return new ServiceNowCourierConfigResponse((ServiceNowCourierConfigOptions) courierConfig.getCourierOptions());
            // SYSLOG is the only type that yields no config object, so callers of getConfig() must
            // handle null.
            case SYSLOG:
                return null;
            case SNMP_TRAP:
                SnmpTrapCourierOptions trapCourierOptions = (SnmpTrapCourierOptions) courierConfig.getCourierOptions();
                return new SnmpTrapCourierConfigResponse(trapCourierOptions);
            // Any type without its own case ends here with an IllegalArgumentException that names
            // the type.
            default:
                throw new IllegalArgumentException(
                        String.format("Unhandled AlertCourierType type %s", courierConfig.getType()));
        }
    }
}
