package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowIncident;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that manages the {@link ServiceNowIncident}s mapped to each {@link com.melritix.lanet.server.sql.entities.alert.Alert}
 */
@ThreadSafe
public class ServiceNowIncidentManagerImpl {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED = "ServiceNow incident manager is shutdown";

    /**
     * mapLock guards the field itself, not just the map's contents, because
     * setNxIdToIncidentMapping replaces the whole map.
     */
    private final Object mapLock = new Object();

    @GuardedBy("mapLock")
    private Map<UUID, ServiceNowIncident> nxIdToIncidentMapping = new HashMap<>();

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final ServiceNowAlertForwarder serviceNowAlertForwarder;

    /**
     * Filled once by the static block below.
     */
    private static final ImmutableMap<Integer, AlertUserStatus> stateMap;

    public ServiceNowIncidentManagerImpl(ServiceNowAlertForwarder serviceNowAlertForwarder) throws Exception {
        ValidationUtils.checkNull(serviceNowAlertForwarder);

        this.serviceNowAlertForwarder = serviceNowAlertForwarder;
    }

    /**
     * @return Returns an {@link ImmutableMap} copy of the internal map.
     */
    public ImmutableMap<UUID, ServiceNowIncident> getNxIdToIncidentMapping() {
        // After close() has started, every public method throws IllegalStateException instead of
        // touching the map.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                // The copy is made under the lock, so callers get a snapshot that later puts and
                // removes do not change.
                return CollectionUtils.toImmutableMap(nxIdToIncidentMapping);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Sets the internal map to a copy of the one specified.
     *
     * @param nxIdToIncidentMapping The map to copy into the internal map.
     */
    public void setNxIdToIncidentMapping(Map<UUID, ServiceNowIncident> nxIdToIncidentMapping) {
        ValidationUtils.checkNull(nxIdToIncidentMapping);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                // Copied so later changes to the caller's map never reach the internal one.
                this.nxIdToIncidentMapping = new HashMap<>(nxIdToIncidentMapping);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the {@link ServiceNowIncident} for the provided {@link com.melritix.lanet.server.sql.entities.alert.Alert}.
     *
     * @param nxId The ID of the {@link com.melritix.lanet.server.sql.entities.alert.Alert} to find.
     * @return Returns the {@link ServiceNowIncident} if found, null otherwise.
     */
    public ServiceNowIncident getIncident(UUID nxId) {
        ValidationUtils.checkNull(nxId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                return nxIdToIncidentMapping.get(nxId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks whether an incident exists.
     *
     * @param nxId The id of the nx alert to check.
     * @return Returns true if it exists.
     */
    public boolean hasIncident(UUID nxId) {
        ValidationUtils.checkNull(nxId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                return nxIdToIncidentMapping.containsKey(nxId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds an incident for an {@link AlertDto}.
     *
     * @param alertDto      The {@link AlertDto} to register with ServiceNow and store the reference.
     * @param configOptions The {@link ServiceNowCourierConfigOptions} associated with this alert.
     */
    public void addNewAlert(AlertDto<?> alertDto, ServiceNowCourierConfigOptions configOptions) {
        ValidationUtils.checkNull(alertDto);
        ValidationUtils.checkNull(configOptions);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            // The ServiceNow call runs outside mapLock, so a slow request does not block map
            // reads. It still holds a shutdown permit, so close() waits for it.
            ServiceNowIncident serviceNowIncident = serviceNowAlertForwarder.sendNewAlert(alertDto, configOptions);

            if (serviceNowIncident != null) {
                // The incident is stored under its own nx id, not alertDto.getId(). updateAlert
                // looks incidents up by the alert's id, so the two must match or later updates are
                // skipped.
                putIncident(serviceNowIncident);
            } else {
                // not adding incident to manager
                LOGGER.warn("Unable to add incident for alert with ID: " + alertDto.getId().toString());
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to add incident for alert with ID: " + alertDto.getId().toString(), e);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Updates the incident for an {@link AlertDto} if one exists in the incident manager.
     *
     * @param alertDto      The {@link AlertDto} to update with ServiceNow and update the reference for.
     * @param configOptions The {@link ServiceNowCourierConfigOptions} associated with this alert.
     */
    public void updateAlert(AlertDto<?> alertDto, ServiceNowCourierConfigOptions configOptions) {
        ValidationUtils.checkNull(alertDto);
        ValidationUtils.checkNull(configOptions);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            UUID nxAlertId = alertDto.getId();
            // Alerts without a stored incident are skipped silently. The later put is made only if
            // the looked-up incident is still stored for the alert.
            ServiceNowIncident previousIncident = getIncident(nxAlertId);

            if (previousIncident != null) {
                try {
                    ServiceNowIncident serviceNowIncident = serviceNowAlertForwarder.sendUpdatedAlert(previousIncident,
                            alertDto, configOptions);

                    if (serviceNowIncident != null) {
                        synchronized (mapLock) {
                            if (nxIdToIncidentMapping.get(nxAlertId) == previousIncident) {
                                nxIdToIncidentMapping.put(serviceNowIncident.getNxId(), serviceNowIncident);
                            }
                        }
                    } else {
                        // not updating the incident
                        LOGGER.warn("Unable to update incident for alert with ID: " + nxAlertId.toString());
                    }
                } catch (Exception e) {
                    LOGGER.warn("Unable to update incident for alert with ID: " + nxAlertId.toString(), e);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Adds the given {@link ServiceNowIncident} to the map.
     *
     * @param serviceNowIncident The {@link ServiceNowIncident} to add.
     */
    public void putIncident(ServiceNowIncident serviceNowIncident) {
        ValidationUtils.checkNull(serviceNowIncident);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                nxIdToIncidentMapping.put(serviceNowIncident.getNxId(), serviceNowIncident);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns the {@link ServiceNowAlertIntegration} associated with the given alert.
     *
     * @param nxId The {@link UUID} of the alert to get for.
     * @return Returns the {@link ServiceNowAlertIntegration} if one exists.
     */
    public ServiceNowAlertIntegration getServiceNowAlertIntegration(UUID nxId) {
        ValidationUtils.checkNull(nxId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            // check if an existing incident exists
            ServiceNowIncident serviceNowIncident = getIncident(nxId);

            // Alerts with no incident give null rather than an empty integration.
            if (serviceNowIncident == null) {
                return null;
            } else {
                return new ServiceNowAlertIntegration(serviceNowIncident.getSnNumber(), serviceNowIncident.getSnIncidentLink());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Removes the {@link ServiceNowIncident} based on the nx alert id from the map.
     *
     * @param nxId The id of the alert to remove the incident for.
     */
    public ServiceNowIncident remove(UUID nxId) {
        ValidationUtils.checkNull(nxId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                return nxIdToIncidentMapping.remove(nxId);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Clears the map.
     */
    public void clear() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SERVICENOW_INCIDENT_MANAGER_CLOSED);
        }

        try {
            synchronized (mapLock) {
                nxIdToIncidentMapping.clear();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Performs a graceful shutdown and clears the map.
     */
    public void close() {
        // The map is cleared only after waitForShutdown, so calls still holding a permit finish
        // before it is emptied.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            nxIdToIncidentMapping.clear();
        }
    }

    // maps ServiceNow incident state values to alert user statuses
    static {
        // ServiceNow states 1 to 8. States 3 to 5 all map to IGNORED and states 6 to 8 to
        // RESOLVED; the connector treats 6 to 8 as closed and excludes them from its query. Any
        // state outside 1 to 8 has no entry, so a lookup for it finds nothing.
        ImmutableMapBuilder<Integer, AlertUserStatus> stateMapBuilder = new ImmutableMapBuilder<>();
        stateMapBuilder.put(1, AlertUserStatus.ACTIVE);
        stateMapBuilder.put(2, AlertUserStatus.ACKNOWLEDGED);
        stateMapBuilder.put(3, AlertUserStatus.IGNORED);
        stateMapBuilder.put(4, AlertUserStatus.IGNORED);
        stateMapBuilder.put(5, AlertUserStatus.IGNORED);
        stateMapBuilder.put(6, AlertUserStatus.RESOLVED);
        stateMapBuilder.put(7, AlertUserStatus.RESOLVED);
        stateMapBuilder.put(8, AlertUserStatus.RESOLVED);
        stateMap = stateMapBuilder.freeze();
    }

    public static ImmutableMap<Integer, AlertUserStatus> getStateMap() {
        return stateMap;
    }

    // ServiceNow incident state value for "New"
    public static final int SERVICENOW_NEW_STATE = 1;
}
