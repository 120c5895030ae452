/*
 * Sends an alert to an external incident or event service, choosing the path from the integration
 * type in the configuration, which is re-read on every delivery. In incident mode, an ACTIVE alert
 * opens a new incident through serviceNowIncidentManager. Any other status updates that alert's
 * incident, but only if one exists. In any other mode the alert is converted to an event and
 * posted through a connector built from the current configuration and proxy settings. No failure
 * is thrown to the caller: a missing configuration, a missing incident or a failed post is
 * recorded in the batching logger, which shutdown stops.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowAlertToResourceConverter;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowEventAlertConnector;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.time.Duration;
import java.util.Collections;

import org.apache.logging.log4j.Level;

public class ServiceNowCourier implements AlertCourier {
    /**
     * Message template for the batching logger; each item added below carries the alert ID
     * followed by the reason it was not delivered.
     */
    private static final String UNABLE_TO_SEND_MSG = "Unable to deliver alert to ServiceNow for alert with ID: {}";
    /**
     * One per instance. Undelivered alert IDs are collected and reported at INFO level,
     * with a two-minute batching period (120000 ms).
     */
    private final BatchingItemLogger UNABLE_TO_DELIVER_LOGGER =
            new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(
                    SDFLoggerUtil.getConfigLogger(), Level.INFO, UNABLE_TO_SEND_MSG,
                    Duration.ofMinutes(2).toMillis()).build());
    private final ServiceNowIncidentManagerImpl serviceNowIncidentManager;
    private final ServiceNowConfigManagerImpl configManager;
    private final InternetProxyConfiguration internetProxyConfiguration;
    /**
     * Built in the constructor rather than injected, and shares the same config manager instance
     * that deliver reads from.
     */
    private final ServiceNowAlertToResourceConverter converter;
    /**
     * Never null, because the constructor rejects a null value.
     */
    private final ServiceNowCourierConfigOptions configOptions;

    public ServiceNowCourier(ServiceNowIncidentManagerImpl serviceNowIncidentManager, ServiceNowConfigManagerImpl configManager, InternetProxyConfiguration internetProxyConfiguration,
                             AlertDisplayFormatterManager alertDisplayFormatterManager, ServiceNowCourierConfigOptions serviceNowCourierConfigOptions) {
        ValidationUtils.checkNull(serviceNowIncidentManager);
        ValidationUtils.checkNull(internetProxyConfiguration);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertDisplayFormatterManager);
        ValidationUtils.checkNull(serviceNowCourierConfigOptions);
        this.serviceNowIncidentManager = serviceNowIncidentManager;
        this.internetProxyConfiguration = internetProxyConfiguration;
        this.configManager = configManager;
        // Only the formatter manager and config manager reach the converter; the proxy settings
        // are used only when a connector is built.
        this.converter = new ServiceNowAlertToResourceConverter(alertDisplayFormatterManager, this.configManager);
        this.configOptions = serviceNowCourierConfigOptions;
    }

    @Override
    public void deliver(AlertDto<?> alert) {
        ValidationUtils.checkNull(alert);
        // Fetched on each call, so configuration changes apply from the next delivery; null means
        // nothing is configured, and the alert is only logged at the final else.
        ServiceNowConfiguration serviceNowConfiguration = this.configManager.getConfiguration();
        if (serviceNowConfiguration != null) {
            // Calling equals on the constant means a null integration type takes the event branch
            // instead of throwing.
            if (ServiceNowConfiguration.IntegrationType.INCIDENT.equals(serviceNowConfiguration.getIntegrationType())) {
                // Falls back to an empty options map so the incident manager always gets a
                // non-null options object.
                ServiceNowCourierConfigOptions serviceNowConfigOptions =
                        (this.configOptions != null) ? this.configOptions : new ServiceNowCourierConfigOptions(Collections.emptyMap());
                // Only ACTIVE creates an incident; every other status, for example RESOLVED, is
                // treated as an update to an existing one.
                if (AlertUserStatus.ACTIVE.equals(alert.getUserStatus())) {
                    serviceNowIncidentManager.addNewAlert(alert, serviceNowConfigOptions);
                } else {
                    // Without a matching incident there is nothing to update, so the alert is
                    // skipped and its ID goes to the batching logger with the reason.
                    if (serviceNowIncidentManager.hasIncident(alert.getId())) {
                        serviceNowIncidentManager.updateAlert(alert, serviceNowConfigOptions);
                    } else {
                        UNABLE_TO_DELIVER_LOGGER.addItem(alert.getId().toString() + " ; cannot update alert with no corresponding incident, skipping...");
                    }
                }
            } else {
                // The catch covers building the connector, converting the alert and the create
                // call, so a failure at any of these steps becomes one logged item and does not
                // propagate.
                try {
                    this.getEventConnector().create(alert.getId(), this.converter.convertToEvent(alert));
                } catch (Exception exception) {
                    UNABLE_TO_DELIVER_LOGGER.addItem(alert.getId().toString() + " with alert type: " + alert.getType().getDisplayName());
                }
            }
        } else {
            UNABLE_TO_DELIVER_LOGGER.addItem(alert.getId().toString() + " with alert type: " + alert.getType().getDisplayName());
        }
    }

    /**
     * A new connector is built for each event from the configuration as it is at that moment; any
     * construction error reaches the catch in deliver.
     */
    private ServiceNowEventAlertConnector getEventConnector() throws Exception {
        return new ServiceNowEventAlertConnector(this.configManager.getConfiguration(), this.internetProxyConfiguration);
    }

    @Override
    public AlertCourierType getAlertCourierType() {
        return AlertCourierType.SERVICE_NOW;
    }

    /**
     * Shuts down the logger of this instance only.
     */
    @Override
    public void shutdown() {
        // Must be called once the courier is no longer used, so the logger's batching work stops.
        UNABLE_TO_DELIVER_LOGGER.shutdown();
    }
}
