/*
 * Builds the request bodies sent to ServiceNow from an alert: an incident resource or an event
 * resource. Titles, descriptions, the node and the resource strings come from a nested formatter,
 * which asks the AlertDisplayFormatterManager for a fresh alert description on each call. An event
 * conversion therefore requests four descriptions, and an incident conversion requests two.
 * Incident conversion maps the alert's user status to a numeric state and layers configured field
 * values, first global and then per courier. Event conversion maps severity, timestamp and
 * resolution state through fixed tables.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceFieldType;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncidentRestResource;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalCourierConfiguration;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalFieldOption;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceNowAlertToResourceConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Logs unmappable severities at WARN, passing a one-minute interval in milliseconds (60000) to
     * the throttled logger. The format takes the unmapped severity first, then the fallback value.
     */
    private static final MsgLogger THROTTLED_LOGGER =
            Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "Unable to map LiveNX severity with value %s, using default severity of %s", Duration.ofMinutes(1).toMillis());
    /**
     * Formats timestamps in GMT as year-month-day hour:minute:second with a literal GMT suffix,
     * whatever the server's own zone is. The zone setting is needed so that values without a zone
     * of their own, such as an Instant, can be formatted.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm:ss 'GMT'")
            .withZone(ZoneId.of("GMT"));
    /**
     * These two strings are the only resolution_state values convertToEvent ever sends.
     */
    private static final String SN_NEW_STATE = "New";
    private static final String SN_CLOSING_STATE = "Closing";

    /**
     * Only CRITICAL, WARNING and INFO are mapped. Any other severity is logged by the throttled
     * logger and sent as INFO's display value.
     */
    private static final ImmutableMap<DefaultAlertLabel, String> SEVERITY_MAPPING;
    /**
     * A configured option whose value equals this string, in any letter case, is left out of the
     * incident's dynamic properties entirely.
     */
    public static final String NOT_CONFIGURED_VALUE = "NOT_CONFIGURED";
    public static final String NOT_CONFIGURED_DISPLAY_VALUE = "Not Configured";

    /**
     * Field names that configured options may not supply. Options with these names are filtered
     * out before the dynamic properties are merged, so they cannot override the correlation id,
     * state or descriptions set directly on the resource.
     */
    public static final Set<String> HARD_CODED_FIELDS = Stream
            .of("number", "sys_id", "correlation_display", "correlation_id", "state", "description", "short_description")
            .collect(Collectors.toSet());

    static {
        ImmutableMapBuilder<DefaultAlertLabel, String> mapBuilder = new ImmutableMapBuilder<>();
        mapBuilder.put(DefaultAlertLabel.CRITICAL, "Critical");
        mapBuilder.put(DefaultAlertLabel.WARNING, "Warning");
        mapBuilder.put(DefaultAlertLabel.INFO, "Info");
        SEVERITY_MAPPING = mapBuilder.freeze();
    }

    private final ServiceNowIncidentFieldDisplayFormatter displayFormatter;
    private final ServiceNowConfigManagerImpl configManager;

    public ServiceNowAlertToResourceConverter(AlertDisplayFormatterManager alertDisplayFormatterManager, ServiceNowConfigManagerImpl configManager) {
        ValidationUtils.checkAllNull(alertDisplayFormatterManager, configManager);

        this.displayFormatter = new ServiceNowIncidentFieldDisplayFormatter(alertDisplayFormatterManager);
        this.configManager = configManager;
    }

    /**
     * Requires a non-null configOptions: it is dereferenced without a check. The alert must also
     * carry a non-null user status, because equals is called on it in the loop below.
     */
    public ServiceNowIncidentRestResource convertToIncident(AlertDto<?> alert, ServiceNowCourierConfigOptions configOptions) {
        ValidationUtils.checkNull(alert);

        UUID nxAlertId = alert.getId();
        String shortDescription = displayFormatter.getShortDescription(alert);
        String description = displayFormatter.getDescription(alert);
        AlertUserStatus alertUserStatus = alert.getUserStatus();
        // ServiceNow state 1 is the default, used when no entry in the state map matches the
        // alert's user status.
        Integer state = 1;

        // Reverse lookup from status to state key. If more than one key maps to the same status,
        // the first in the map's iteration order wins.
        for (Map.Entry<Integer, AlertUserStatus> entry : ServiceNowIncidentManagerImpl.getStateMap().entrySet()) {
            if (alertUserStatus.equals(entry.getValue())) {
                state = entry.getKey();
                break;
            }
        }

        ServiceNowIncidentRestResource serviceNowIncidentRestResource = new ServiceNowIncidentRestResource();
        serviceNowIncidentRestResource.setCorrelationId(nxAlertId.toString());
        serviceNowIncidentRestResource.setState(state);
        serviceNowIncidentRestResource.setShortDescription(shortDescription);
        serviceNowIncidentRestResource.setDescription(description);

        Map<String, String> dynamicProperties = new HashMap<>();
        // With no global courier configuration, only the per-courier options below contribute
        // dynamic properties.
        ServiceNowGlobalCourierConfiguration globalCourierConfiguration = configManager.getGlobalCourierConfiguration();
        if (globalCourierConfiguration != null) {

            List<ServiceNowGlobalFieldOption> globalTemplateOptions = globalCourierConfiguration.getFieldOptions();
            // Collectors.toMap throws IllegalStateException if two global options share a field
            // name, and NullPointerException if a kept option has a null value.
            Map<String, String> globalTemplateProperties = globalTemplateOptions.stream()
                    .filter(option -> !HARD_CODED_FIELDS.contains(option.getFieldName()))
                    .filter(option -> !NOT_CONFIGURED_VALUE.equalsIgnoreCase(option.getValue()))
                    .collect(Collectors.toMap(ServiceNowGlobalFieldOption::getFieldName, ServiceNowGlobalFieldOption::getValue));
            dynamicProperties.putAll(globalTemplateProperties);
        }

        ImmutableMap<String, ServiceNowGlobalFieldOption> incidentFieldOptionMap = configOptions.getIncidentFieldOptionMap();
        Map<String, String> alertSpecificProperties = incidentFieldOptionMap
                .entrySet()
                .stream()
                .filter(entry -> !HARD_CODED_FIELDS.contains(entry.getKey()))
                .filter(entry -> !NOT_CONFIGURED_VALUE.equalsIgnoreCase(entry.getValue().getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));
        // Per-courier values go in after the global ones and overwrite matching keys. For example,
        // global urgency=2 and courier urgency=1 give urgency=1.
        dynamicProperties.putAll(alertSpecificProperties);

        serviceNowIncidentRestResource.setDynamicProperties(dynamicProperties);

        return serviceNowIncidentRestResource;
    }

    /**
     * The alert ID becomes the message key, so every conversion of the same alert carries the same
     * key. The node is null when the alert has no device source field.
     */
    public ServiceNowEventRestResource convertToEvent(AlertDto<?> alert) {
        ValidationUtils.checkNull(alert);

        UUID nxAlertId = alert.getId();
        String shortDescription = displayFormatter.getShortDescription(alert);
        String description = displayFormatter.getDescription(alert);
        AlertUserStatus alertUserStatus = alert.getUserStatus();

        ServiceNowEventRestResource serviceNowEventRestResource = new ServiceNowEventRestResource();
        serviceNowEventRestResource.setMessage_key(nxAlertId.toString());
        serviceNowEventRestResource.setNode(displayFormatter.getSourceFieldString(alert));
        serviceNowEventRestResource.setResource(displayFormatter.getResourceString(alert));
        serviceNowEventRestResource.setMetric_name(shortDescription);

        // Hard-coded alert source in every event
        serviceNowEventRestResource.setSource(ServiceNowAlertConnector.NX_IDENTIFIER);

        // set the remoting server hostname as the event_class
        serviceNowEventRestResource.setEvent_class(ApplicationProperties.getProperty("remoting.server.hostname"));

        serviceNowEventRestResource.setAdditional_info(description);

        // Example: a CRITICAL latest event maps to "Critical". A label missing from the mapping
        // logs a throttled warning and falls back to INFO's display value.
        String severityString = SEVERITY_MAPPING.get(alert.getLatestEvent().getSeverity());
        if (severityString == null) {
            THROTTLED_LOGGER.log(alert.getLatestEvent().getSeverity(), DefaultAlertLabel.INFO.getDisplayValue());
            severityString = DefaultAlertLabel.INFO.getDisplayValue();
        }
        serviceNowEventRestResource.setSeverity(severityString);

        // The event time is the alert's last state change, not the time of conversion.
        serviceNowEventRestResource.setTime_of_event(TIME_FORMATTER.format(alert.getLastStateChangedTime()));

        // The alert type's enum constant name is sent as-is.
        serviceNowEventRestResource.setType(alert.getType().name());

        // Closing for resolved or acknowledged alerts, New for all others
        if (AlertUserStatus.RESOLVED.equals(alertUserStatus) || AlertUserStatus.ACKNOWLEDGED.equals(alertUserStatus)) {
            serviceNowEventRestResource.setResolution_state(SN_CLOSING_STATE);
        } else {
            serviceNowEventRestResource.setResolution_state(SN_NEW_STATE);
        }

        return serviceNowEventRestResource;
    }

    /**
     * Wraps the formatter manager and derives each ServiceNow text field from a newly created
     * alert description. Every public method rebuilds that description.
     */
    private static class ServiceNowIncidentFieldDisplayFormatter {

        private final AlertDisplayFormatterManager alertDisplayFormatterManager;

        public ServiceNowIncidentFieldDisplayFormatter(AlertDisplayFormatterManager alertDisplayFormatterManager) {
            ValidationUtils.checkNull(alertDisplayFormatterManager);

            this.alertDisplayFormatterManager = alertDisplayFormatterManager;
        }

        public String getDescription(AlertDto<?> alertDto) {
            ValidationUtils.checkNull(alertDto);

            AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);
            // For example, summary "Link down" with the field Device=R1 gives "Link down\n\nDevice
            // : R1".
            StringJoiner stringJoiner = new StringJoiner("\n");

            // add a summary of the alert for a quick understanding
            stringJoiner.add(alertDescription.getSummary());

            // add a blank line to avoid the fields being attached to the summary
            stringJoiner.add("");

            // add each field in the desired format
            for (AlertDisplayFormatter.AlertDisplayField alertDisplayField : alertDescription.getFields()) {
                stringJoiner.add(alertDisplayField.getLabel() + " : " + alertDisplayField.getValue());
            }

            return stringJoiner.toString();
        }

        public String getShortDescription(AlertDto<?> alertDto) {
            ValidationUtils.checkNull(alertDto);

            // The description's title serves as both the incident short description and the event
            // metric name.
            return alertDisplayFormatterManager.createAlertDescription(alertDto).getTitle();
        }

        public String getSourceFieldString(AlertDto<?> alertDto) {
            ValidationUtils.checkNull(alertDto);

            AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);

            // the first device source field, if any, is used as the node
            return alertDescription.getSourceFields()
                    .stream()
                    .filter(sourceField -> AlertDisplaySourceFieldType.DEVICE.equals(sourceField.getType()))
                    .findFirst()
                    .map(AlertDisplaySourceField::getDisplayValue)
                    .orElse(null);
        }

        public String getResourceString(AlertDto<?> alertDto) {
            ValidationUtils.checkNull(alertDto);

            AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);
            // Uses the first INTERFACE source field. Because orElse takes a value rather than a
            // supplier, the field-label fallback is computed on every call, even when an interface
            // source field exists.
            return alertDescription.getSourceFields()
                    .stream()
                    .filter(sourceField -> AlertDisplaySourceFieldType.INTERFACE.equals(sourceField.getType()))
                    .findFirst()
                    .map(AlertDisplaySourceField::getDisplayValue)
                    .orElse(getInterfaceField(alertDescription));
        }

        /**
         * Matches by substring, so a label such as "Input Interface Name" also qualifies. Returns
         * null when no label contains the phrase.
         */
        private String getInterfaceField(AlertDisplayFormatter.AlertDescription alertDescription) {
            ValidationUtils.checkNull(alertDescription);

            // look through all the fields and grab the string value of the first interface name field
            return alertDescription.getFields()
                    .stream()
                    .filter(field -> field.getLabel().contains("Interface Name"))
                    .findFirst()
                    .map(AlertDisplayFormatter.AlertDisplayField::getValue)
                    .orElse(null);
        }

    }
}
