/*
 * Sends an alert to ServiceNow as a new or updated incident. Each call asks the supplier for a
 * connector, turns the alert into an incident resource through a converter built once in the
 * constructor, and passes the result to the connector's create or update. If the supplier returns
 * null, the call logs a warning and returns null instead of throwing, so callers must accept a
 * null incident. Exceptions from the connector pass through unchanged, because both send methods
 * declare Exception.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncident;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;

import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ServiceNowAlertForwarder {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Supplier<ServiceNowIncidentAlertConnector> serviceNowConnectorSupplier;
    private final ServiceNowAlertToResourceConverter displayFormatter;

    ServiceNowAlertForwarder(Supplier<ServiceNowIncidentAlertConnector> serviceNowConnectorSupplier,
                             AlertDisplayFormatterManager alertDisplayFormatterManager,
                             ServiceNowConfigManagerImpl serviceNowConfigManager) {
        ValidationUtils.checkAllNull(serviceNowConnectorSupplier, alertDisplayFormatterManager, serviceNowConfigManager);

        this.serviceNowConnectorSupplier = serviceNowConnectorSupplier;
        // The config manager is used only through this converter, which reads the global courier
        // configuration on every conversion.
        this.displayFormatter = new ServiceNowAlertToResourceConverter(alertDisplayFormatterManager, serviceNowConfigManager);
    }

    ServiceNowIncident sendNewAlert(AlertDto<?> alertDto, ServiceNowCourierConfigOptions configOptions) throws Exception {
        ValidationUtils.checkNull(alertDto);
        ValidationUtils.checkNull(configOptions);

        UUID nxAlertId = alertDto.getId();
        // The supplier is called on every send rather than once, so each alert goes through
        // whatever connector the supplier can build at that moment. A null result means none could
        // be created.
        ServiceNowIncidentAlertConnector connector = serviceNowConnectorSupplier.get();
        if (connector != null) {
            // The alert is converted only when a connector exists, so no formatting work is done
            // when sending is impossible.
            return connector.create(nxAlertId, displayFormatter.convertToIncident(alertDto, configOptions));
        } else {
            LOGGER.warn("Unable to send new alert with ID: " + nxAlertId.toString() + " to ServiceNow. ServiceNow connector could not be created.");
            return null;
        }
    }

    ServiceNowIncident sendUpdatedAlert(ServiceNowIncident previousIncident, AlertDto<?> alertDto, ServiceNowCourierConfigOptions configOptions) throws Exception {
        ValidationUtils.checkNull(previousIncident);
        ValidationUtils.checkNull(alertDto);
        ValidationUtils.checkNull(configOptions);

        UUID nxAlertId = alertDto.getId();
        ServiceNowIncidentAlertConnector connector = serviceNowConnectorSupplier.get();
        if (connector != null) {
            // The previous incident is passed through untouched as the prior state. How it is
            // matched against the new resource is left to the connector's update.
            return connector.update(previousIncident, nxAlertId, displayFormatter.convertToIncident(alertDto, configOptions));
        } else {
            LOGGER.warn("Unable to send updated alert with ID: " + nxAlertId.toString() + " to ServiceNow. ServiceNow connector could not be created.");
            return null;
        }
    }
}
