/*
 * Acts as a single front for alert queries and user status changes. Every query is passed straight
 * to the AlertRetrievalManager given at construction, and status changes go to the
 * AlertUserStatusManager. When a status change returns an alert, the change is also published to
 * UserStatusChangedListeners through an EventDispatcher. The storage and status manager is not
 * used here; it is only held and handed out through its getter.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServerAlertRetrievalAndUserStatusManager implements AlertRetrievalManager, AlertUserStatusManager, UserStatusChangedPublisher {

    /**
     * Dispatcher of the listeners added through addUserStatusChangedListener; its dispatching
     * proxy forwards one call to the registered listeners.
     */
    private final EventDispatcher<UserStatusChangedListener> listenerEventDispatcher = EventDispatcher.makeDispatcher(UserStatusChangedListener.class);
    private final AlertingStorageAndStatusManager storageAndStatusManager;
    private final AlertRetrievalManager alertRetrievalManager;
    private final AlertUserStatusManager userStatusManager;

    /**
     * All three collaborators are required; a null is rejected by checkNull before any field is
     * set.
     */
    public ServerAlertRetrievalAndUserStatusManager(AlertingStorageAndStatusManager storageAndStatusManager, AlertRetrievalManager alertRetrievalManager, AlertUserStatusManager userStatusManager) {
        ValidationUtils.checkNull(storageAndStatusManager);
        ValidationUtils.checkNull(alertRetrievalManager);
        ValidationUtils.checkNull(userStatusManager);

        this.storageAndStatusManager = storageAndStatusManager;
        this.alertRetrievalManager = alertRetrievalManager;
        this.userStatusManager = userStatusManager;


    }

    /**
     * The status change itself is made only by the delegate; this method adds the notification and
     * returns the delegate's result unchanged.
     */
    public AlertDto<?> setAlertUserStatus(UUID id, AlertUserStatus userStatus) throws IllegalArgumentException {
        AlertDto<?> alertDto = userStatusManager.setAlertUserStatus(id, userStatus);
        // Listeners are called only when the delegate returns an alert, so a null result gives no
        // notification and is returned to the caller as null.
        if (alertDto != null) {
            listenerEventDispatcher.getDispatchingProxy().userStatusChanged(alertDto);
        }
        return alertDto;
    }

    public List<AlertDto<?>> getStoredAlerts() {
        return alertRetrievalManager.getStoredAlerts();
    }

    public List<AlertDto<?>> getActiveAlerts(Collection<AlertIdentifierType> filteredTypes) {
        return alertRetrievalManager.getActiveAlerts(filteredTypes);
    }

    /**
     * The varargs filter types are passed on as an array, exactly as received, with the time
     * bounds.
     */
    public List<AlertDto<?>> getOngoingOrActiveAlertsByTime(Instant startTime, Instant endTime, AlertIdentifierType... filteredTypes) {
        return alertRetrievalManager.getOngoingOrActiveAlertsByTime(startTime, endTime, filteredTypes);
    }

    public Map<DefaultAlertLabel, Integer> getActiveCountsPerSeverity(AlertQuery alertQuery) {
        return alertRetrievalManager.getActiveCountsPerSeverity(alertQuery);
    }

    public Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> getSeverityCountByDeviceSerial(AlertQuery alertQuery) {
        return alertRetrievalManager.getSeverityCountByDeviceSerial(alertQuery);
    }

    public Map<Pair<AlertIdentifierType, DefaultAlertLabel>, Integer> getCountsByAlertType(AlertQuery alertQuery) {
        return alertRetrievalManager.getCountsByAlertType(alertQuery);
    }

    public Map<Pair<String, DefaultAlertLabel>, Integer> getAlertCountsByInterface(AlertQuery alertQuery) {
        return alertRetrievalManager.getAlertCountsByInterface(alertQuery);
    }

    /**
     * Null listeners are rejected on both add and remove, so the dispatcher only ever gets
     * non-null listeners.
     */
    public void addUserStatusChangedListener(UserStatusChangedListener listener) {
        ValidationUtils.checkNull(listener);

        listenerEventDispatcher.addListener(listener);
    }

    public void removeUserStatusChangedListener(UserStatusChangedListener listener) {
        ValidationUtils.checkNull(listener);

        listenerEventDispatcher.removeListener(listener);
    }

    /**
     * Exposes the storage manager given at construction so that callers can reach storage
     * directly, outside this class's delegation.
     */
    public AlertingStorageAndStatusManager getStorageAndStatusManager() {
        return storageAndStatusManager;
    }

    @Override
    public Map<AlertReportQueryManager.WanInterfaceEntityIdAlertKey, Integer> getCountByInterfaceAndDevice(AlertQuery alertQuery) {
        return alertRetrievalManager.getCountByInterfaceAndDevice(alertQuery);
    }

    @Override
    public List<AlertDto<?>> getAlerts(AlertQuery alertQuery) {
        return alertRetrievalManager.getAlerts(alertQuery);
    }


}
