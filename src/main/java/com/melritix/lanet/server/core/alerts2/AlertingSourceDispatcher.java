/*
 * Routes data from alert sources to the event generators that consume it. The sources map holds
 * one source per source type, each paired with a listener that queues every data item on that
 * type's own single-thread executor and hands it to each subscribed generator. The identifiers map
 * ties each identifier config to its generator. Subscriptions are kept in step from both sides:
 * registering a source subscribes matching enabled generators, and registering an enabled
 * identifier subscribes it to matching sources. Source changes run under sourceLock, while
 * identifier changes touch only the concurrent maps.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.sources.AlertSource;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages alert identifiers and the AlertSources used by those identifiers, dispatching the data provided by each
 * source to the enabled identifiers that accept its source type
 */
public class AlertingSourceDispatcher {
    private final AlertSourceQueueDropObserver alertSourceQueueDropObserver;
    // synchronized access by sourceLock
    @GuardedBy("sourceLock") private final Map<AlertSourceType, Pair<AlertSource, SourceListenerToIdentifierDispatcher>> sources;
    private final Object sourceLock;
    /**
     * Keyed by config, with registerIdentifier keeping at most one config per identifier ID; the
     * config's enabled flag decides whether its generator is subscribed to sources at all.
     */
    private final Map<AlertIdentifierConfig, EventGenerator> identifiers;

    public AlertingSourceDispatcher(final AlertStatisticsObserver alertStatisticsObserver) {
        this.sources = new ConcurrentHashMap<>();
        this.sourceLock = new Object();
        this.identifiers = new ConcurrentHashMap<>();

        ValidationUtils.checkNull(alertStatisticsObserver);
        this.alertSourceQueueDropObserver = alertStatisticsObserver.getAlertSourceQueueDropObserver();
    }

    /**
     * Registers the given source and subscribes all enabled identifiers accepting its source type to receive data
     * from it. If a source of the same type is already registered, it is replaced.
     *
     * @param source the source to register in the dispatcher
     * @param <T> the type of data provided by {@code source}
     */
    public <T> void registerSource(final AlertSource<T> source) {
        ValidationUtils.checkNull(source);
        synchronized (sourceLock) {
            final SourceListenerToIdentifierDispatcher<T> sourceToIdentifierDispatcher;
            // On replacement the existing listener is kept with all its subscribed generators and
            // moved from the old source to the new one, so no identifier scan is needed; the old
            // source is only deregistered, not shut down.
            if (sources.containsKey(source.getSourceType())) {
                Pair<AlertSource, SourceListenerToIdentifierDispatcher> sourceAndDispatcher =
                        sources.get(source.getSourceType());
                AlertSource<T> oldSource = sourceAndDispatcher.getFirst();
                sourceToIdentifierDispatcher = sourceAndDispatcher.getSecond();
                oldSource.deregister(sourceToIdentifierDispatcher);
            } else {
                // A new source type gets a fresh listener with its own executor, pre-subscribed to
                // every enabled generator that accepts this type; disabled configs are skipped.
                sourceToIdentifierDispatcher = new SourceListenerToIdentifierDispatcher<>(
                        alertSourceQueueDropObserver, source.getSourceType());
                identifiers.entrySet()
                        .stream()
                        .filter(identifierPair ->
                                identifierPair.getKey().isEnabled())
                        .map(Map.Entry::getValue)
                        .filter(identifier ->
                                identifier.acceptsSourceType(source.getSourceType()))
                        .forEach(identifier ->
                                sourceToIdentifierDispatcher.addIdentifier(identifier));
            }
            // The listener is attached to the source before the map entry is written, both inside
            // the lock, so any later deregisterSource sees a fully wired pair.
            source.register(sourceToIdentifierDispatcher);
            sources.put(source.getSourceType(), new ImmutablePair<>(source, sourceToIdentifierDispatcher));
        }
    }

    /**
     * Deregisters the given source from the dispatcher and shuts down the dispatcher that forwarded its data to
     * the identifiers.
     *
     * @param source the source to remove from the dispatcher
     * @param <T> the type of data provided by {@code source}
     */
    @SuppressWarnings("WeakerAccess")
    public <T> void deregisterSource(final AlertSource<T> source) {
        ValidationUtils.checkNull(source);
        synchronized (sourceLock) {
            // Removal is by source type, not by instance, so passing any source of the same type
            // removes whichever source is registered; an unknown type does nothing.
            Pair<AlertSource, SourceListenerToIdentifierDispatcher> removedPair =
                    sources.remove(source.getSourceType());
            if (removedPair != null) {
                AlertSource<T> removedSource = removedPair.getFirst();
                SourceListenerToIdentifierDispatcher<T> removedDispatcher = removedPair.getSecond();
                removedSource.deregister(removedDispatcher);
                // Shutting down the listener cancels its debug logger and stops its executor, so
                // the same listener is never reused for a later registration of this type.
                removedDispatcher.shutdown();
            }
        }
    }

    public boolean hasSourceForIdentifier(final EventGenerator identifier) {
        ValidationUtils.checkNull(identifier);
        // True when at least one registered source type is accepted by the generator, checked
        // without taking sourceLock.
        return sources.entrySet()
                .stream()
                .filter(alertSourceTypeAlertSourceEntry -> identifier.acceptsSourceType(alertSourceTypeAlertSourceEntry.getKey()))
                .findAny().isPresent();
    }

    /**
     * Returns the sources whose listener has zero subscribed generators, for example a source type
     * that no enabled identifier accepts.
     */
    List<AlertSource> findSourcesWithNoListeners() {
        return sources.values().stream()
                .filter(sourcePair -> sourcePair.getSecond().getListenerCount() == 0)
                .map(sourcePair -> sourcePair.getFirst())
                .collect(Collectors.toList());
    }

    /**
     * Registers the given identifier with the config it was created from and immediately subscribes the identifier
     * to any matching sources which are already registered.
     */
    public <T, P extends EventPayload> void registerIdentifier(final AlertIdentifierConfig config, final EventGenerator<T, P> identifier) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(identifier);
        // Matches by identifier ID rather than config equality, so a changed config with the same
        // ID replaces the old one and its old generator is unsubscribed everywhere first.
        final AlertIdentifierConfig existingConfig = identifiers.keySet().stream()
                .filter(currentConfig -> currentConfig.getAlertIdentifierId().equals(config.getAlertIdentifierId()))
                .findFirst()
                .orElse(null);
        if (existingConfig != null) {
            // if a config with this ID already exists, replace it
            deregisterIdentifier(existingConfig);
        }

        identifiers.put(config, identifier);
        // A disabled config is still stored and returned by the getters, but its generator
        // receives no data until it is registered again as enabled.
        if (config.isEnabled()) {
            sources.entrySet()
                    .stream()
                    .filter(sourceEntry ->
                            identifier.acceptsSourceType(sourceEntry.getKey()))
                    .forEach(sourceEntry ->
                            sourceEntry.getValue().getSecond().addIdentifier(identifier));
        }
    }

    public EventGenerator<?, ?> deregisterIdentifier(final AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        // Removal uses config equality; if nothing was stored under this config, null is returned
        // and no listener is touched.
        final EventGenerator<?, ?> identifier = identifiers.remove(config);
        if (identifier != null) {
            sources.entrySet()
                    .stream()
                    .filter(sourceEntry -> identifier.acceptsSourceType(sourceEntry.getKey()))
                    .forEach(sourceEntry -> sourceEntry.getValue().getSecond().removeIdentifier(identifier));
        }
        return identifier;
    }

    public List<AlertIdentifierConfig> getIdentifierConfigs() {
        return CollectionUtils.toImmutableList(identifiers.keySet());
    }

    public AlertIdentifierConfig getIdentifierConfig(UUID id) {
        ValidationUtils.checkNull(id);
        // First config whose ID matches, or null when none does.
        return identifiers.keySet().stream()
                .filter(alertIdentifierConfig -> id.equals(alertIdentifierConfig.getAlertIdentifierId()))
                .findFirst()
                .orElse(null);
    }

    public List<AlertIdentifierConfig> getIdentifierConfig(AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertIdentifierType);
        // Every config of the given identifier type, in map iteration order; the result is empty
        // when there are none.
        return identifiers.keySet().stream()
                .filter(alertIdentifierConfig -> alertIdentifierType.equals(alertIdentifierConfig.getAlertIdentifierType()))
                .collect(Collectors.toList());
    }

    /**
     * Deregisters all identifiers and removes them from this dispatcher.
     *
     * @return the collection of identifiers that were removed
     */
    public List<EventGenerator<?, ?>> clearIdentifiers() {
        final ImmutableListBuilder<EventGenerator<?, ?>> clearedIdentifiers = new ImmutableListBuilder<>();
        // Each config is deregistered one by one, so its generator is also unsubscribed from every
        // source it accepted; only generators that were actually removed are returned.
        for (final AlertIdentifierConfig config : identifiers.keySet()) {
            final EventGenerator<?, ?> clearedIdentifier = deregisterIdentifier(config);
            if (clearedIdentifier != null) {
                clearedIdentifiers.add(clearedIdentifier);
            }
        }
        // Empties the map even of entries put during the loop above, which are neither returned
        // nor unsubscribed.
        identifiers.clear();
        return  clearedIdentifiers.freeze();
    }

    /**
     * Deregisters all sources and removes them from this dispatcher, shutting down the listeners to those sources
     */
    public void clearSources() {
        synchronized (sourceLock) {
            // Each source is deregistered through deregisterSource, which also shuts down its
            // listener, before the map is cleared.
            sources.values().stream()
                    .map(sourcePair -> sourcePair.getFirst())
                    .forEach(alertSource -> deregisterSource(alertSource));
            sources.clear();
        }
    }

    /**
     * Removes all identifiers and sources of this dispatcher. After this method is called,
     * this dispatcher will not contain any identifier and source configurations.
     */
    public void shutdown() {
        // Identifiers go first, so listeners lose their subscribers before the sources are
        // detached and their executors shut down.
        clearIdentifiers();
        clearSources();
    }

    void syncListeners() {
        // Delegates to sync on each listener's serializing executor, one source after another.
        sources.values().stream()
                .map(sourcePair -> sourcePair.getSecond())
                .forEach(dispatcher -> dispatcher.syncListeners());
    }

    /**
     * Listens to an AlertSource and forwards its data, on a serial executor, to the event generators subscribed to it
     */
    private static class SourceListenerToIdentifierDispatcher<T> implements AlertSource.AlertSourceListener<T> {
        /**
         * Queue bound used when the property is absent or not positive: a value of 0 or -5 gives
         * 1,000,000, while 5000 gives 5000.
         */
        private static final int DEFAULT_QUEUE_SIZE = 1000000;
        private static final String MAX_QUEUE_SIZE_APP_PROPERTY_NAME = "alerts2.sourceQueueSize";
        /**
         * Read once when the class is initialized, so every listener created afterwards uses the
         * same value.
         */
        private static final Integer MAX_QUEUE_SIZE_APP_PROPERTY_VALUE =
                ApplicationProperties.getIntProperty(MAX_QUEUE_SIZE_APP_PROPERTY_NAME);
        private static final Logger LOGGER = LogManager.getLogger();
        private final SerializingExecutor executorService;
        private final AlertSourceType type;
        /**
         * Copy-on-write set: adding a generator that is already present has no effect, and each
         * task iterates a snapshot, so subscription changes apply only to later data.
         */
        private final Set<EventGenerator<T, ?>> subscribedGenerators;
        private final AlertSourceQueueDropObserver alertSourceQueueDropObserver;
        private final ScheduledFuture<?> queueSizeLoggerFuture;

        private SourceListenerToIdentifierDispatcher(final AlertSourceQueueDropObserver alertSourceQueueDropObserver, final AlertSourceType type) {
            this.subscribedGenerators = new CopyOnWriteArraySet<>();
            this.type = type;
            this.alertSourceQueueDropObserver = alertSourceQueueDropObserver;
            SequentialNameThreadFactory threadNameFactory = new SequentialNameThreadFactory(type.toString() + "-sourceThread");
            // One named thread per source type, wrapped below by a bounded serializing executor,
            // so items from one source reach the generators one at a time in submission order.
            ExecutorService executorService = Executors.newSingleThreadExecutor(threadNameFactory);

            final int queueSize;
            if (MAX_QUEUE_SIZE_APP_PROPERTY_VALUE != null && MAX_QUEUE_SIZE_APP_PROPERTY_VALUE > 0) {
                queueSize = MAX_QUEUE_SIZE_APP_PROPERTY_VALUE;
            } else {
                queueSize = DEFAULT_QUEUE_SIZE;
            }
            LOGGER.info("Using queue size of " + queueSize + " objects");
            this.executorService = new SerializingExecutor(type.toString() + "-sourceSerialExecutor", executorService, queueSize);

            // The queue size is logged every 30 seconds on the shared scheduler, starting at once,
            // only if debug logging is on when the listener is built.
            if (LOGGER.isDebugEnabled()) {
                queueSizeLoggerFuture = ThreadManagement.getSharedScheduledExecutorService()
                    .scheduleAtFixedRate(() -> {
                        LOGGER.debug("Current queue size for {}: {}", this.type, this.executorService.getQueueSize());
                    }, 0, 30, TimeUnit.SECONDS);
            } else {
                queueSizeLoggerFuture = null;
            }
        }

        @Override
        public void processData(final T data) {
            try {
                // One task per data item; it runs every currently subscribed generator on that
                // item.
                executorService.execute(() -> {
                    for (EventGenerator<T, ?> eventGenerator : subscribedGenerators) {
                        try {
                            eventGenerator.process(data);
                        } catch (Exception e) {
                            // A failing generator is logged and skipped, so the generators after
                            // it still receive the same item.
                            LOGGER.error("Exception thrown by event generator", e);
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // A rejected task means the item is lost for every generator; only the drop is
                // reported, tagged with this source type.
                alertSourceQueueDropObserver.observeDrop(type);
            }
        }

        void addIdentifier(EventGenerator<T, ?> identifier) {
            subscribedGenerators.add(identifier);
        }

        void removeIdentifier(EventGenerator<T, ?> identifier) {
            subscribedGenerators.remove(identifier);
        }

        int getListenerCount() {
            return subscribedGenerators.size();
        }

        void syncListeners() {
            executorService.sync();
        }

        void shutdown() {
            if (queueSizeLoggerFuture != null) {
                // cancel(false) lets a log run that is already in progress finish instead of
                // interrupting it.
                queueSizeLoggerFuture.cancel(false);
            }
            executorService.shutdown();
        }
    }
}
