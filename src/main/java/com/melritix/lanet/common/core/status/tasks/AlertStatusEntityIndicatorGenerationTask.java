package com.melritix.lanet.common.core.status.tasks;

import com.google.common.base.Functions;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.MultipleEntityAggregator;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusAlertStore;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.core.status.entities.StatusEntityIdExtractor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Generates {@link MultipleEntityStatusResults} instances from the active alerts held in a {@link StatusAlertStore}.
 * The {@link StatusEntityIdExtractor} implementation passed into this object determines the key that will be
 * extracted from the {@link AlertDto} rows retrieved from the {@link StatusAlertStore} instance; alerts are then
 * aggregated per key to arrive at the status for a single entity.
 *
 * @param <T>
 *         the key ("entity") type used to logically organize results.
 */
public class AlertStatusEntityIndicatorGenerationTask<T extends StatusEntityId<?>> implements StatusEntityIndicatorTask<T> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final StatusAlertStore statusAlertStore;
    private final StatusEntityIdExtractor<T> extractor;
    private final Function<Set<DeviceSerial>, Set<T>> seedingDataFunction;
    private final Function<Set<DeviceSerial>, Predicate<T>> predicateGenerator;
    private final MultipleEntityAggregator<T> aggregator;

    /**
     * @param statusAlertStore
     *         (required, non-<code>null</code>) the backing store for alerts
     * @param entityIdExtractor
     *         (required, non-<code>null</code>) the object used to extract entity id data from alert POJO's
     * @param seedingDataFunction
     *         produces: <code>Set<T></code> seed data for known serials. This result guarantees final status results
     *         for all of these entries.
     * @param predicateGenerator
     *         produces: <code>Predicate<T></code> instances, used to evaluate if an {@link AlertDto} instance (and
     *         its resulting key of type <code>T</code>) should be included for aggregation.
     */
    public AlertStatusEntityIndicatorGenerationTask(StatusAlertStore statusAlertStore,
                                                    StatusEntityIdExtractor<T> entityIdExtractor,
                                                    Function<Set<DeviceSerial>, Set<T>> seedingDataFunction,
                                                    Function<Set<DeviceSerial>, Predicate<T>> predicateGenerator) {
        ValidationUtils.checkNull(entityIdExtractor);
        ValidationUtils.checkNull(statusAlertStore);

        this.statusAlertStore = statusAlertStore;
        this.extractor = entityIdExtractor;
        this.seedingDataFunction = seedingDataFunction;
        this.predicateGenerator = predicateGenerator;

        // A single aggregator is created per task instance. Every query call reuses it, seeding
        // it, feeding it and then freezing it, in that order.
        this.aggregator = new MultipleEntityAggregator<>();
    }

    @Override
    public MultipleEntityStatusResults<T> query(Set<AlertIdentifierType> enabledAlertTypes,
                                                Set<DeviceSerial> deviceSerials,
                                                TimeRange timeRange) {
        ValidationUtils.checkNull(enabledAlertTypes);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);

        //We shouldn't query notifications for alert types that are not enabled
        final Set<AlertIdentifierType> alertIdentifierTypes = new HashSet<>(extractor.supportedAlertTypes());
        // Only alert types that the extractor supports and that are enabled are queried. If the
        // two sets share nothing, the store is asked for an empty set of types.
        alertIdentifierTypes.retainAll(enabledAlertTypes); //<-- this now has the intersection of enabled alert types

        final DebuggingTimer queryTimer = new DebuggingTimer();
        queryTimer.start();
        // The store is queried by alert type alone. Serials are applied afterwards through the
        // predicate, and the time range is used only in the debug log below.
        final List<AlertDto<?>> ongoingOrActiveAlertsByTime = statusAlertStore.getActiveStatusAlerts(alertIdentifierTypes);
        queryTimer.stop();
        // Suppliers defer building the extractor name, range text and elapsed time until debug
        // logging is actually enabled.
        LOGGER.debug("Mongo query for {} for {} took {}.", () -> extractor.getClass().getSimpleName(), () -> timeRange, queryTimer::getFormattedTime);

        // Every seeded entity starts with a good, empty result, so it appears in the output even
        // when no alert maps to it.
        final Set<T> seededStatusEntities = seedingDataFunction.apply(deviceSerials);
        final Predicate<T> statusEntityIdFilter = predicateGenerator.apply(deviceSerials);

        //1.  Update the aggregator with a seed (or basically, just pulling in all the devices we know about and giving them good defaults)
        final Map<T, EntityStatusResult<T>> seedResults = seededStatusEntities.stream().collect(Collectors.toMap(Functions.identity(), EntityStatusResult::goodEmptyResult));
        aggregator.seed(seedResults);

        //2.  For all active alerts, do the following:
        //    A.  Try to extract the entity id from the alert
        //    B.  If one was extracted, check it against the filter for the devices of interest
        //    C.  If it passes, update the aggregator with a partial result for that entity
        for (final AlertDto<?> alertDto : ongoingOrActiveAlertsByTime) {
            // A null id means the extractor could not map this alert to an entity, so the alert is
            // skipped.
            final T statusEntityId = extractor.extract(alertDto);
            // The filter is built from the requested serials, so alerts for other devices are
            // dropped even if their ids were extracted.
            if (statusEntityId != null && statusEntityIdFilter.test(statusEntityId)) {
                aggregator.aggregate(statusEntityId, alertDto);
            }
        }

        //3.  Freeze the aggregator and return its entries as results
        final List<EntityStatusResult<T>> values = aggregator.freeze();
        return new MultipleEntityStatusResults<>(CollectionUtils.toImmutableList(values));
    }
}
