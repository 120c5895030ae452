/*
 * Keeps an in-memory map, keyed by alert id, of active alerts whose types are those supported by
 * the device and interface status extractors. The map is filled once in the constructor from the
 * retrieval manager and then kept current by processChangedAlert, which stores alerts whose user
 * status is ACTIVE and removes alerts of those types with any other status. Reads return a
 * filtered copy built under the same lock. Calls go through a shutdown synchronizer: when acquire
 * fails they throw IllegalStateException, and shutdown waits for in-flight work before clearing
 * the map.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityIdExtractor;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityIdExtractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatusAlertCacheManager implements StatusAlertStore {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String CACHE_MANAGER_CLOSED = "Status Alert Store is closed";

    /**
     * Union of the alert types both extractors support; it limits the initial load and decides
     * which changed alerts are cached.
     */
    private static final Set<AlertIdentifierType> STATUS_ALERT_TYPES;

    static {
        ImmutableSetBuilder<AlertIdentifierType> setBuilder = new ImmutableSetBuilder<>();
        setBuilder.addAll(new DeviceStatusEntityIdExtractor().supportedAlertTypes());
        setBuilder.addAll(new InterfaceStatusEntityIdExtractor().supportedAlertTypes());
        STATUS_ALERT_TYPES = setBuilder.freeze();
    }

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    @GuardedBy("activeStatusAlertsLock")
    private Map<UUID, AlertDto<?>> activeStatusAlerts = new HashMap<>();
    private final Object activeStatusAlertsLock = new Object();

    public StatusAlertCacheManager(AlertRetrievalManager alertRetrievalManager) {
        ValidationUtils.checkNull(alertRetrievalManager);
        // Loading runs in the constructor and blocks on the retrieval call, so the cache is
        // already populated when the instance is returned.
        load(alertRetrievalManager);
    }

    @Override
    public List<AlertDto<?>> getActiveStatusAlerts(Collection<AlertIdentifierType> filterTypes) {
        try {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(CACHE_MANAGER_CLOSED);
            }

            ValidationUtils.checkNull(filterTypes);

            synchronized (activeStatusAlertsLock) {
                // The result is a new list built while holding the lock, so callers never iterate
                // the live map; passing only interface types, for example, returns only cached
                // interface alerts.
                return activeStatusAlerts.values().stream()
                        .filter(alertDto -> filterTypes.contains(alertDto.getType()))
                        .collect(Collectors.toList());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void load(AlertRetrievalManager alertRetrievalManager) {
        ValidationUtils.checkNull(alertRetrievalManager);

        DebuggingTimer debuggingTimer = new DebuggingTimer();
        debuggingTimer.start();

        List<AlertDto<?>> activeAlerts = alertRetrievalManager.getActiveAlerts(STATUS_ALERT_TYPES);

        debuggingTimer.stop();
        LOGGER.info("Loaded {} initial active alerts took {}", activeAlerts::size, debuggingTimer::getFormattedTime);

        // Entries are keyed by alert id, so if the retrieval returns the same id twice, the later
        // entry replaces the earlier one.
        synchronized (activeStatusAlertsLock) {
            for (AlertDto<?> alertDto : activeAlerts) {
                activeStatusAlerts.put(alertDto.getId(), alertDto);
            }
        }
    }

    @Override
    public void processChangedAlert(AlertDto<?> alertDto) {
        try {
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException(CACHE_MANAGER_CLOSED);
            }

            ValidationUtils.checkNull(alertDto);

            // Alerts of types outside STATUS_ALERT_TYPES are ignored entirely, neither added nor
            // removed.
            if (STATUS_ALERT_TYPES.contains(alertDto.getType())) {
                synchronized (activeStatusAlertsLock) {
                    // Any status other than ACTIVE removes the entry by id; removing an id that is
                    // not cached has no effect.
                    if (AlertUserStatus.ACTIVE.equals(alertDto.getUserStatus())) {
                        activeStatusAlerts.put(alertDto.getId(), alertDto);
                    } else {
                        activeStatusAlerts.remove(alertDto.getId());
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void shutdown() {
        // Only a call for which shutdown() returns true waits for in-flight calls and clears the
        // map.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();

            activeStatusAlerts.clear();
        }
    }
}
