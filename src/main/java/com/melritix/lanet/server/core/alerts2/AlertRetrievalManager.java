/*
 * Read access to stored and active alerts, plus counts of alerts that match an AlertQuery, grouped
 * by severity alone or by severity together with device, alert type, interface name, or device and
 * WAN interface.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface AlertRetrievalManager {
    List<AlertDto<?>> getStoredAlerts();
    /**
     * Returns active alerts with no alert types excluded, by delegating with an empty exclusion
     * set.
     */
    default List<AlertDto<?>> getActiveAlerts() {
        return getActiveAlerts(Collections.emptySet());
    }
    List<AlertDto<?>> getActiveAlerts(Collection<AlertIdentifierType> excludedAlertTypes);
    List<AlertDto<?>> getOngoingOrActiveAlertsByTime(Instant startTime, Instant endTime, AlertIdentifierType... alertTypes);
    Map<DefaultAlertLabel, Integer> getActiveCountsPerSeverity(AlertQuery alertQuery);
    Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> getSeverityCountByDeviceSerial(AlertQuery alertQuery);
    Map<Pair<AlertIdentifierType, DefaultAlertLabel>, Integer> getCountsByAlertType(AlertQuery alertQuery);
    Map<Pair<String, DefaultAlertLabel>, Integer> getAlertCountsByInterface(AlertQuery alertQuery);
    /**
     * AlertReportQueryManager looks these keys up by device, interface name and label, so entries
     * must be built from exactly those three fields.
     */
    Map<AlertReportQueryManager.WanInterfaceEntityIdAlertKey, Integer> getCountByInterfaceAndDevice(AlertQuery alertQuery);
    List<AlertDto<?>> getAlerts(AlertQuery alertQuery);
}
