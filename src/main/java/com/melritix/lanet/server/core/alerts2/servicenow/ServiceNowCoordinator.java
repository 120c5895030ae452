/*
 * Wires the ServiceNow integration together: it loads the stored ServiceNow configuration, then
 * builds a poller and an incident manager that both get connectors through
 * createIncidentConnector. Configuration events decide whether the poller is scheduled or
 * unscheduled and whether stored incidents are cleared. Poll events replace the incident manager's
 * id-to-incident mapping and copy ServiceNow state changes onto alert user statuses. The getters
 * and both listener callbacks wrap their work in acquire and release on one ShutdownSynchronizer,
 * and close shuts it, waits on it, then detaches the listeners and stops the poller and the
 * incident manager.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncident;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceNowCoordinator {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String ERROR_SERVICENOW_COORDINATOR_CLOSED = "ServiceNow coordinator is shutdown";

    private final InternetProxyManager internetProxyManager;

    private final ServiceNowConfigManagerImpl serviceNowConfigManager;
    private final ServiceNowConfigListener serviceNowConfigListener;

    private final ServerAlertRetrievalAndUserStatusManager alertUserStatusManager;

    private final ServiceNowPollerListener serviceNowPollerListener;
    private final ServiceNowPoller serviceNowPoller;

    private final ServiceNowIncidentManagerImpl incidentManager;

    /**
     * Shared gate for the getters, both listener callbacks and close; a false result from acquire
     * is treated as the coordinator being closed and becomes an IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * All five arguments are checked for null before use. The configuration is loaded before the
     * poller and forwarder are built, and the listeners are registered last, after every field
     * their callbacks read has been assigned.
     */
    public ServiceNowCoordinator(PropNodeStore propNodeStore, InternetProxyManager internetProxyManager, ServerAlertRetrievalAndUserStatusManager alertingStorageAndStatusManager,
            AlertDisplayFormatterManager alertDisplayFormatterManager, FileLocations fileLocations) throws Exception {
        ValidationUtils.checkNull(propNodeStore);
        ValidationUtils.checkNull(internetProxyManager);
        ValidationUtils.checkNull(alertingStorageAndStatusManager);
        ValidationUtils.checkNull(alertDisplayFormatterManager);
        ValidationUtils.checkNull(fileLocations);

        this.alertUserStatusManager = alertingStorageAndStatusManager;
        this.internetProxyManager = internetProxyManager;

        this.serviceNowConfigManager = new ServiceNowConfigManagerImpl(propNodeStore, internetProxyManager, fileLocations);
        this.serviceNowConfigManager.load();

        // The poller and the forwarder get a method reference instead of a connector, so each
        // request builds a new connector from whatever configuration is current at that moment.
        this.serviceNowPoller = new ServiceNowPoller(serviceNowConfigManager, this::createIncidentConnector);

        this.incidentManager = new ServiceNowIncidentManagerImpl(new ServiceNowAlertForwarder(this::createIncidentConnector, alertDisplayFormatterManager, this.serviceNowConfigManager));

        this.serviceNowConfigListener = new ServiceNowConfigListenerImpl();
        this.serviceNowConfigManager.addListener(this.serviceNowConfigListener);

        this.serviceNowPollerListener = new ServiceNowPollerListenerImpl();
        this.serviceNowPoller.addListener(this.serviceNowPollerListener);
    }

    /**
     * Returns null when no configuration is set or the connector constructor throws; the exception
     * is logged, not rethrown, so whatever calls this supplier has to cope with a null connector.
     */
    private ServiceNowIncidentAlertConnector createIncidentConnector() {
        ServiceNowConfiguration configuration = this.serviceNowConfigManager.getConfiguration();
        if (configuration != null) {
            try {
                return new ServiceNowIncidentAlertConnector(configuration, this.internetProxyManager.getConfiguration());
            } catch (Exception e) {
                LOGGER.error("Unable to create ServiceNowIncidentConnector", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The synchronizer is held only while the field is read, so it rejects calls made after close
     * but does nothing about a caller that keeps the returned reference.
     */
    public ServiceNowConfigManagerImpl getServiceNowConfigManager() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_COORDINATOR_CLOSED);
        }
        try {
            return this.serviceNowConfigManager;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    public ServiceNowIncidentManagerImpl getIncidentManager() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_COORDINATOR_CLOSED);
        }
        try {
            return this.incidentManager;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    /**
     * Teardown runs only when shutdown() returns true. waitForShutdown comes first so that
     * callbacks already inside an acquire/release pair can finish before their listeners are
     * removed and the poller and incident manager they call are stopped.
     */
    public void close() {
        if (this.shutdownSynchronizer.shutdown()) {
            this.shutdownSynchronizer.waitForShutdown();

            this.serviceNowConfigManager.removeListener(this.serviceNowConfigListener);
            this.serviceNowPoller.removeListener(this.serviceNowPollerListener);

            this.serviceNowPoller.shutdown();

            this.incidentManager.close();
        }
    }

    /**
     * Handles a configuration change by comparing the validity of the previous and new
     * configuration, first for the incident manager and then for the poller; it throws
     * IllegalStateException if it fires after close.
     */
    private class ServiceNowConfigListenerImpl implements ServiceNowConfigListener {

        @Override
        public void configUpdated(ServiceNowConfigEvent configEvent) {
            ValidationUtils.checkNull(configEvent);
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(ERROR_SERVICENOW_COORDINATOR_CLOSED);
            }
            try {
                updateIncidentManager(configEvent);
                updatePoller(configEvent);
            } finally {
                shutdownSynchronizer.release();
            }
        }

        /**
         * Clears only on a valid-to-valid change whose new type is EVENT_MANAGEMENT_PLUGIN; a
         * change from an invalid configuration, or to INCIDENT, leaves stored incidents in place.
         */
        private void updateIncidentManager(ServiceNowConfigEvent configEvent) {
            ServiceNowConfiguration prevConfig = configEvent.getPreviousConfig();
            ServiceNowConfiguration newConfig = configEvent.getNewConfig();

            boolean isPrevConfigValid = serviceNowConfigManager.isValidConfig(prevConfig);
            boolean isNewConfigValid = serviceNowConfigManager.isValidConfig(newConfig);

            // Clear stored incidents when the event management plugin is in use
            if (isPrevConfigValid && isNewConfigValid && ServiceNowConfiguration.IntegrationType.EVENT_MANAGEMENT_PLUGIN.equals(newConfig.getIntegrationType())) {
                incidentManager.clear();
            }
        }

        /**
         * Turns the validity change and new integration type into a poller action. Valid to valid
         * schedules for INCIDENT and unschedules for EVENT_MANAGEMENT_PLUGIN; invalid to valid
         * schedules only for INCIDENT; any change that ends invalid unschedules. For example, a
         * valid INCIDENT setup changed to a valid EVENT_MANAGEMENT_PLUGIN setup stops polling,
         * while an invalid configuration becoming a valid EVENT_MANAGEMENT_PLUGIN one leaves the
         * poller as it was.
         */
        private void updatePoller(ServiceNowConfigEvent configEvent) {
            ServiceNowConfiguration prevConfig = configEvent.getPreviousConfig();
            ServiceNowConfiguration newConfig = configEvent.getNewConfig();

            boolean isPrevConfigValid = serviceNowConfigManager.isValidConfig(prevConfig);
            boolean isNewConfigValid = serviceNowConfigManager.isValidConfig(newConfig);
            if (isPrevConfigValid && isNewConfigValid) { // VALID -> VALID transition
                switch (newConfig.getIntegrationType()) {
                case EVENT_MANAGEMENT_PLUGIN:
                    serviceNowPoller.unschedulePolling();
                    break;
                case INCIDENT:
                    serviceNowPoller.schedulePolling();
                    break;
                default:
                    break;
                }
            }
            else if (!isPrevConfigValid && isNewConfigValid) { // INVALID -> VALID transition
                switch (newConfig.getIntegrationType()) {
                case INCIDENT:
                    serviceNowPoller.schedulePolling();
                    break;
                case EVENT_MANAGEMENT_PLUGIN:
                    break;
                default:
                    break;
                }
            }
            else if (isPrevConfigValid && !isNewConfigValid) { // VALID -> INVALID transition
                serviceNowPoller.unschedulePolling();
            }
            else { // INVALID -> INVALID transition
                LOGGER.warn("Previous service now configs and current service now configs are both invalid. Any currently"
                        + " scheduled service now poll tasks will be unscheduled");
                serviceNowPoller.unschedulePolling();
            }
        }
    }

    private class ServiceNowPollerListenerImpl implements ServiceNowPollerListener {
        @Override
        public void pollerEvent(ServiceNowPollerIncidentEvent serviceNowPollerIncidentEvent) {
            ValidationUtils.checkNull(serviceNowPollerIncidentEvent);
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(ERROR_SERVICENOW_COORDINATOR_CLOSED);
            }
            try {
                Map<UUID, ServiceNowIncident> nxToServiceNowIncidentMapping = serviceNowPollerIncidentEvent.getNxToServiceNowIncidentMapping();

                // The previous mapping is read before it is replaced, so the loop below compares
                // against what the last poll stored.
                Map<UUID, ServiceNowIncident> oldMapping = incidentManager.getNxIdToIncidentMapping();
                // The setter is skipped when the mapping is unchanged; when no mapping has been
                // stored yet (null), the new one is always taken.
                if (oldMapping == null || !oldMapping.equals(nxToServiceNowIncidentMapping)) {
                    incidentManager.setNxIdToIncidentMapping(nxToServiceNowIncidentMapping);
                }

                // With no previous mapping there is nothing to compare, so storing the first
                // mapping syncs no statuses.
                if (oldMapping != null) {
                    Set<UUID> missingAlertIds = new HashSet<>();
                    // Only ids present in both mappings whose state differs are synced; ids new in
                    // this poll and ids that dropped out of it are left alone. For example, old
                    // {a: S1, b: S1} and new {a: S2, c: S3} syncs only a.
                    for (UUID nxId : nxToServiceNowIncidentMapping.keySet()) {
                        ServiceNowIncident oldIncident = oldMapping.get(nxId);
                        ServiceNowIncident newIncident = nxToServiceNowIncidentMapping.get(nxId);

                        // Sync only if the state changed and existed before
                        if (oldIncident != null && !oldIncident.getSnState().equals(newIncident.getSnState())) {
                            // A state with no entry in the state map falls back to UNKNOWN, which
                            // is logged and skipped and never written to the alert.
                            AlertUserStatus newState = ServiceNowIncidentManagerImpl.getStateMap().getOrDefault(newIncident.getSnState(), AlertUserStatus.UNKNOWN);
                            if (AlertUserStatus.UNKNOWN.equals(newState)) {
                                LOGGER.warn("Unable to map ServiceNow incident state to NX state for state: " + newIncident.getSnState());
                                continue;
                            }
                            try {
                                AlertDto<?> alertDto = alertUserStatusManager.setAlertUserStatus(nxId, newState);
                                // A null result is taken to mean no alert with that id exists;
                                // such ids are gathered and reported in one warning after the
                                // loop.
                                if (alertDto == null) {
                                    missingAlertIds.add(nxId);
                                }
                            } catch (IllegalArgumentException iae) {
                                LOGGER.info("Unable to set user status for alert with id " + nxId + ": " + iae.getMessage());
                            } catch (Exception e) {
                                LOGGER.error("Problem with setting user status", e);
                            }
                        }
                    }
                    if (!missingAlertIds.isEmpty()) {
                        LOGGER.warn("The following Alerts could not be synced because they were not found: "
                                + missingAlertIds.stream().map(UUID::toString).collect(Collectors.joining(", ")));
                    }
                }
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }
}
