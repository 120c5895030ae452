/*
 * Merges earlier status results and individual alerts into one result per status entity id. Each
 * id gets its own SingleEntityAggregator, created on first contact through computeIfAbsent, so
 * seed and both aggregate methods can be mixed in any order. Each per-id aggregator keeps the
 * highest status seen, starting from NOT_APPLICABLE, and appends every contributing alert. freeze
 * turns each aggregator into an EntityStatusResult. The backing HashMap is not synchronized, and
 * the output order is unspecified.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.EntityStatusIndicatorExtractor;
import com.melritix.lanet.common.core.status.entities.EntityStatusIndicatorExtractorImpl;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.server.core.alerts2.AlertDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MultipleEntityAggregator<T extends StatusEntityId<?>> {
    /**
     * Shared by every aggregator to derive a status indicator from a single alert.
     */
    public static final EntityStatusIndicatorExtractor STATUS_ENTITY_INDICATOR_EXTRACTOR =
            new EntityStatusIndicatorExtractorImpl();

    private final Map<T, MultipleEntityAggregator<T>.SingleEntityAggregator> entityIdSingleEntityAggregatorMap;

    public MultipleEntityAggregator() {
        entityIdSingleEntityAggregatorMap = new HashMap<>();
    }

    public void seed(Map<T, EntityStatusResult<T>> seedInformation) {
        ValidationUtils.checkNull(seedInformation);

        // Only the map's values are used, and each result is filed under its own status entity id,
        // not under the key it was stored with.
        seedInformation.values().forEach(this::aggregate);
    }

    public void aggregate(EntityStatusResult<T> existingResult) {
        ValidationUtils.checkNull(existingResult);

        T statusEntityId = existingResult.getStatusEntityId();
        MultipleEntityAggregator<T>.SingleEntityAggregator singleEntityAggregator = entityIdSingleEntityAggregatorMap.computeIfAbsent(statusEntityId,
                (entityId) -> new SingleEntityAggregator(entityId));

        singleEntityAggregator.aggregate(existingResult);
    }

    public void aggregate(T statusEntityId, AlertDto<?> alertDto) {
        ValidationUtils.checkNull(statusEntityId);
        ValidationUtils.checkNull(alertDto);

        MultipleEntityAggregator<T>.SingleEntityAggregator singleEntityAggregator = entityIdSingleEntityAggregatorMap.computeIfAbsent(statusEntityId,
                (entityId) -> new SingleEntityAggregator(entityId));

        singleEntityAggregator.aggregate(alertDto);
    }

    public List<EntityStatusResult<T>> freeze() {
        return entityIdSingleEntityAggregatorMap.values().stream()
                .map(SingleEntityAggregator::freeze)
                .collect(Collectors.toList());
    }

    private class SingleEntityAggregator {
        private final T statusEntityId;
        private final ImmutableListBuilder<AlertDto<?>> contributingAlerts;
        private EntityStatusIndicator overallStatus;

        public SingleEntityAggregator(T statusEntityId) {
            ValidationUtils.checkNull(statusEntityId);

            this.contributingAlerts = new ImmutableListBuilder<>();
            this.overallStatus = EntityStatusIndicator.NOT_APPLICABLE;
            this.statusEntityId = statusEntityId;
        }

        public void aggregate(EntityStatusResult<T> existingResult) {
            ValidationUtils.checkNull(existingResult);

            // The status can only rise as results arrive, as decided by
            // CollectionUtils.maxNullable. The incoming result's alerts are kept alongside those
            // already collected.
            this.overallStatus = CollectionUtils.maxNullable(overallStatus, existingResult.getOverallStatus());
            contributingAlerts.addAll(existingResult.getContributingAlerts());
        }

        public void aggregate(AlertDto<?> alertDto) {
            ValidationUtils.checkNull(alertDto);

            // The alert's indicator is folded into the running maximum the same way a whole
            // result's status is, and the alert itself is recorded as contributing.
            EntityStatusIndicator entityStatusIndicator = STATUS_ENTITY_INDICATOR_EXTRACTOR.extract(alertDto);
            overallStatus = CollectionUtils.maxNullable(overallStatus, entityStatusIndicator);
            contributingAlerts.add(alertDto);
        }

        public T getStatusEntityId() {
            return statusEntityId;
        }

        /**
         * Builds an EntityStatusResult with the current maximum status and the alerts collected so
         * far.
         */
        public EntityStatusResult<T> freeze() {
            return new EntityStatusResult<>(statusEntityId, overallStatus, contributingAlerts.freeze());
        }
    }
}
