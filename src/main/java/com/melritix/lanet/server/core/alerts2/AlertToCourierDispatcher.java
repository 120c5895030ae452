/*
 * Routes each alert to every global courier plus the enabled couriers listed by enabled identifier
 * configs whose identifier id matches the alert's. Registration keeps parallel id-keyed maps of
 * configs and courier wrappers. Each wrapper queues work on a DroppingSerializingExecutor shared
 * by all couriers of one type, running on a fixed pool with one thread per courier type.
 * Registration, deregistration and config lookups are bracketed by shutdownSynchronizer
 * acquire/release and throw IllegalStateException once acquire fails; acceptAlert and clear are
 * not. shutdown stops the per-type executors, shuts the couriers down via clear, then waits up to
 * 15 seconds for the pool.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.DroppingSerializingExecutor;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
public class AlertToCourierDispatcher {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int MAX_SHUTDOWN_TIME_SECONDS = 15;
    /**
     * Passed as the retry limit to each per-type executor created in getExecutorForType.
     */
    private static final int MAX_RETRY_COUNT = 2;
    private static final String ERROR_DISPATCHER_CLOSED = "AlertToCourierDispatcher is shutdown";

    private static final ThreadFactory threadFactory = new SequentialNameThreadFactory("AlertToCourierDispatcher");
    /**
     * Sized to the number of courier types, matching the one per-type executor kept in
     * executorMap.
     */
    private final ExecutorService alertsExecutor = Executors.newFixedThreadPool(AlertCourierType.values().length, threadFactory);
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Registered identifier configs; getMatchingCouriers scans all of them for every alert, and
     * removal depends on AlertIdentifierConfig equality.
     */
    private final Set<AlertIdentifierConfig> configAlertIdentifierMap = new HashSet<>();
    /**
     * A concurrent set because deliverAlert tasks read it on pool threads while registration
     * changes it.
     */
    private final Set<UUID> enabledAlertIdentifierIds = new ConcurrentHashSet<>();

    // `courier` fields contain links between couriers and objects that utilize them, and so configs must be kept here, so
    // that we could look up the utilizing ids. We don't need to check global couriers this way though.
    private final Map<UUID, AlertCourierConfig> courierConfigMap = new HashMap<>();
    private final Map<UUID, SerializedCourierWrapper> courierMap = new HashMap<>();

    // global couriers are triggered regardless of the utilizing alert identifiers, and so we don't _need_ to keep their
    // configs. We'll just keep them for an easy way of retrieving all global couriers here.
    private final Map<UUID, AlertCourierConfig> globalCourierConfigMap = new HashMap<>();
    private final Map<UUID, SerializedCourierWrapper> globalCourierMap = new HashMap<>();

    // a single executor per courier type, so deliveries of couriers of the same type are serialized.
    private final Map<AlertCourierType, DroppingSerializingExecutor> executorMap = new HashMap<>();

    /**
     * Returns once deliveries are queued; the couriers run later on executor threads.
     */
    public void acceptAlert(AlertDto<?> alert) {
        ValidationUtils.checkNull(alert);

        List<SerializedCourierWrapper> matchingCouriers = getMatchingCouriers(alert);

        if (matchingCouriers != null) {
            for (SerializedCourierWrapper matchingCourier : matchingCouriers) {
                matchingCourier.deliverAlert(alert);
            }
        }
    }

    /**
     * isEnabled is read only here, so the enabled-id set reflects the config's state at
     * registration time.
     */
    public void registerEventGenerator(AlertIdentifierConfig config) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            configAlertIdentifierMap.add(config);
            if (config.isEnabled()) {
                enabledAlertIdentifierIds.add(config.getAlertIdentifierId());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Clears the identifier id from the enabled set, then reports whether the config itself was
     * registered.
     */
    public boolean deregisterEventGenerator(AlertIdentifierConfig config) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            enabledAlertIdentifierIds.remove(config.getAlertIdentifierId());
            return configAlertIdentifierMap.remove(config);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Reusing an id overwrites both map entries; the wrapper replaced in courierMap is not shut
     * down here.
     */
    public void registerCourier(AlertCourierConfig courierConfig, AlertCourier courier) {
        ValidationUtils.checkAllNull(courierConfig, courier);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            // Creating the wrapper also creates or reuses the executor for the courier's type.
            SerializedCourierWrapper serializedCourierWrapper = new SerializedCourierWrapper(courier);
            courierMap.put(courierConfig.getId(), serializedCourierWrapper);
            courierConfigMap.put(courierConfig.getId(), courierConfig);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public void registerAsGlobalCourier(AlertCourierConfig courierConfig, AlertCourier courier) {
        ValidationUtils.checkAllNull(courierConfig, courier);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            SerializedCourierWrapper serializedCourierWrapper = new SerializedCourierWrapper(courier);
            globalCourierMap.put(courierConfig.getId(), serializedCourierWrapper);
            globalCourierConfigMap.put(courierConfig.getId(), courierConfig);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks identifier-linked couriers first, then global ones; returns null if the id is in
     * neither map.
     */
    public AlertCourierConfig getCourierConfig(UUID id) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            AlertCourierConfig courierConfig = courierConfigMap.get(id);
            if (courierConfig == null) {
                courierConfig = globalCourierConfigMap.get(id);
            }

            return courierConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public List<AlertCourierConfig> getCourierConfigs() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            // Returns an immutable list built from the map's values rather than a live view.
            return CollectionUtils.toImmutableList(courierConfigMap.values());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public List<AlertCourierConfig> getGlobalCourierConfigs() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            return CollectionUtils.toImmutableList(globalCourierConfigMap.values());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The id must be registered: otherwise remove returns null and the shutdown call throws
     * NullPointerException.
     */
    public void deregisterCourier(AlertCourierConfig foundConfig) {
        ValidationUtils.checkNull(foundConfig);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            UUID id = foundConfig.getId();
            courierConfigMap.remove(id);
            SerializedCourierWrapper courierWrapper = courierMap.remove(id);
            courierWrapper.courier.shutdown();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same precondition as deregisterCourier, applied to the global maps.
     */
    public void deregisterGlobalCourier(AlertCourierConfig foundConfig) {
        ValidationUtils.checkNull(foundConfig);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_DISPATCHER_CLOSED);
        }

        try {
            UUID id = foundConfig.getId();
            globalCourierConfigMap.remove(id);
            SerializedCourierWrapper courierWrapper = globalCourierMap.remove(id);
            courierWrapper.courier.shutdown();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Shuts down the registered couriers and empties the maps; it does not shut down executors.
     */
    public void clear() {
        // Couriers are shut down before the maps are emptied, since the wrappers are reached only
        // through those maps.
        courierMap.values().forEach(wrapper -> wrapper.courier.shutdown());
        globalCourierMap.values().forEach(wrapper -> wrapper.courier.shutdown());
        configAlertIdentifierMap.clear();
        courierConfigMap.clear();
        courierMap.clear();
        globalCourierMap.clear();
        globalCourierConfigMap.clear();
        enabledAlertIdentifierIds.clear();
    }

    /**
     * Only the call for which shutdownSynchronizer.shutdown returns true does the teardown; later
     * calls return at once.
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            // Per-type executors are stopped before the couriers and before the pool they submit
            // to.
            executorMap.values().forEach(DroppingSerializingExecutor::shutdown);
            clear();
            alertsExecutor.shutdown();
            try {
                // Waits at most 15 seconds; an interrupt is logged and shutdown simply returns.
                alertsExecutor.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.warn("Unable to finish termination of tasks", e);
            }
        }
    }

    private UUID extractIdentifierId(AlertDto<?> alert) {
        return alert.getOriginEvent().getIdentifierId();
    }

    /**
     * Example: global courier G, enabled config for the alert's id listing C (enabled) and G gives
     * the set {C, G}; G is skipped as global, so the result is [G, C]. A disabled or missing
     * courier config drops that id.
     */
    private List<SerializedCourierWrapper> getMatchingCouriers(AlertDto<?> alert) {
        UUID uuid = extractIdentifierId(alert);
        Set<UUID> identifierConfigCourierIds = configAlertIdentifierMap.stream()
                .filter(config -> config.getAlertIdentifierId().equals(uuid) && config.isEnabled())
                .map(AlertIdentifierConfig::getAlertCourierIds)
                .flatMap(Collection::stream)
                .filter(courierId -> {
                    // If courierConfig is null, this case is unexpected, but it will be gracefully handled
                    AlertCourierConfig courierConfig = courierConfigMap.get(courierId);
                    return courierConfig != null && courierConfig.isEnabled();
                })
                .collect(Collectors.toSet());

        // Global couriers are included for every alert, whatever identifier configs exist.
        List<SerializedCourierWrapper> couriers = new ArrayList<>(globalCourierMap.values());

        // avoid duplicating the global couriers if the specific collection references them as well.
        for (UUID courierId : identifierConfigCourierIds) {
            if (!globalCourierMap.containsKey(courierId)) {
                SerializedCourierWrapper courier = courierMap.get(courierId);
                // An id with a config but no wrapper in courierMap is skipped without error.
                if (courier != null) {
                    couriers.add(courier);
                }
            }
        }

        return couriers;
    }

    /**
     * Lazily creates one executor per courier type, all backed by alertsExecutor.
     */
    private DroppingSerializingExecutor getExecutorForType(AlertCourierType type) {
        ValidationUtils.checkNull(type);
        return executorMap.computeIfAbsent(type, t -> new DroppingSerializingExecutor(
                "AlertToCourierDispatcher-DroppingSerializingExecutor-" + t,
                MAX_RETRY_COUNT,
                alertsExecutor
        ));
    }

    /**
     * Pairs a courier with its type's executor so deliveries for couriers of one type run one
     * after another.
     */
    private class SerializedCourierWrapper {
        private final AlertCourier courier;
        private final DroppingSerializingExecutor executor;

        private SerializedCourierWrapper(AlertCourier courier) {
            ValidationUtils.checkNull(courier);
            this.courier = courier;
            this.executor = getExecutorForType(courier.getAlertCourierType());
        }

        private boolean alertEnabled(AlertDto<?> alert) {
            UUID alertIdentifierId = extractIdentifierId(alert);
            return enabledAlertIdentifierIds.contains(alertIdentifierId);
        }

        void deliverAlert(AlertDto<?> alert) {
            // The enabled-id check runs when the task executes, so a deregistration after queuing
            // still suppresses delivery.
            executor.execute(() -> {
                try {
                    if (alertEnabled(alert)) {
                        courier.deliver(alert);
                    }
                } catch (AlertCourier.RecoverableException e) {
                    // A recoverable courier failure leaves the task as an unchecked exception
                    // carrying the original cause.
                    throw new RuntimeException(e.getCause());
                }
            });
        }
    }
}
