package com.melritix.lanet.server.core.alerts2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A repository that defines how alerts are stored for access
 */
public interface AlertingStorageManager {

    /**
     * Queries the store for all ongoing alerts with the given event hash
     *
     * @param alertEventHash the hash of the events to search for
     * @return the list of ongoing alerts with the given event hash
     */
    List<AlertDto<?>> getOngoingAlertsByKey(int alertEventHash);

    /**
     * Queries the store for all ongoing alerts with any of the given event hashes
     *
     * @param alertEventHashes the hashes of the events to search for
     * @return the ongoing alerts, mapped by their event hash
     */
    Map<Integer, List<AlertDto<?>>> getOngoingAlertsByKeys(Set<Integer> alertEventHashes);

    /**
     * Stores the given {@link AlertDto alert} in the data store.
     *
     * @param alert the alert to store
     */
    void storeAlert(final AlertDto<?> alert);

    /**
     * Stores the given alerts in the datastore and returns any alerts that could not be written.
     * Implementers should try to avoid duplicating alerts in the data store whenever possible
     *
     * @param insertedAlerts the alerts to insert
     * @param updatedAlerts the alerts to update
     * @return a list of alerts that could not be written
     */
    List<AlertDto<?>> bulkWrite(final Collection<AlertDto<?>> insertedAlerts, final Collection<AlertDto<?>> updatedAlerts);
}
