/*
 * Answers server-side status queries by fanning the request out through the distribution manager
 * and merging the per-node result lists into one. Before merging, a skeleton of empty results is
 * built for every expected entity of the requested type: the sites known to the sites manager
 * (plus the unspecified site when a queried device maps to it), each queried device, or the
 * selected interfaces. The skeleton goes first in the list handed to a merger that feeds every
 * result into one aggregator, so each expected entity reaches the aggregator even when no node
 * returned it. Query time is logged whether the call returns or throws.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.core.status.tasks.InterfaceStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerEntityStatusManagerImpl implements EntityStatusManager {

    @Deprecated
    private static final String ENABLE_NEW_STATUS_PROPERTY = "status.new.enabled";

    private static final Logger LOGGER = LogManager.getLogger();

    private final SitesManager sitesManager;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Source of the per-node results; each query returns one MultipleEntityStatusResults per node.
     */
    private final EntityStatusDistributionManager entityStatusDistributionManager;

    public ServerEntityStatusManagerImpl(EntityStatusDistributionManager entityStatusDistributionManager,
                                         SitesManager sitesManager,
                                         SdfConfigManager configManager,
                                         HierarchyMonitorModel hierarchyMonitorModel,
                                         UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(entityStatusDistributionManager);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        this.entityStatusDistributionManager = entityStatusDistributionManager;
        this.sitesManager = sitesManager;
        this.configManager = configManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    public <T extends StatusEntityId<?>> MultipleEntityStatusResults<T> query(StatusEntityType<T> statusEntityType,
                                                                              Set<DeviceSerial> deviceSerials, TimeRange timeRange) {
        // Started before the distribution query so the logged time covers both the node fan-out
        // and the merge.
        DebuggingTimer serverTimer = new DebuggingTimer();
        serverTimer.start();

        try {
            List<MultipleEntityStatusResults<T>> nodeResults = entityStatusDistributionManager.query(statusEntityType, deviceSerials, timeRange);

            // The merger is resolved only after the nodes have been queried, so an unsupported
            // entity type still runs the full node query before getMerger throws
            // IllegalArgumentException.
            NodeResultMerger<T> merger = getMerger(statusEntityType, deviceSerials);

            return merger.merge(nodeResults);
        } finally {
            serverTimer.stop();

            // Stopping and logging in finally records the elapsed time even when the query or
            // merge throws; the suppliers defer building the message until the logger needs it.
            LOGGER.info("Server status request for {} for {} took {}", () -> statusEntityType, () -> timeRange, serverTimer::getFormattedTime);
        }
    }

    @Override
    public void close() {
        // Nothing to close
    }

    /**
     * Combines the result lists gathered from all nodes, plus any seeded entries, into a single
     * result set.
     */
    @FunctionalInterface
    interface NodeResultMerger<T extends StatusEntityId<?>> {
        MultipleEntityStatusResults<T> merge(List<MultipleEntityStatusResults<T>> multipleEntityStatusResults);
    }

    /**
     * Flattens every EntityStatusResult from every list into one aggregator in list order, then
     * freezes it into an immutable list. For example, a skeleton of 3 empty device results plus
     * two nodes with 2 results each feeds 7 results to the aggregator.
     */
    private class SimpleResultMerger<T extends StatusEntityId<?>> implements NodeResultMerger<T> {
        @Override
        public MultipleEntityStatusResults<T> merge(List<MultipleEntityStatusResults<T>> multipleEntityStatusResults) {
            MultipleEntityAggregator<T> aggregator = new MultipleEntityAggregator<>();

            for (MultipleEntityStatusResults<T> multipleEntityStatusResult : multipleEntityStatusResults) {
                ImmutableList<EntityStatusResult<T>> results = multipleEntityStatusResult.getResults();

                for (EntityStatusResult<T> result : results) {
                    aggregator.aggregate(result);
                }
            }

            return new MultipleEntityStatusResults<>(CollectionUtils.toImmutableList(aggregator.freeze()));
        }
    }

    /**
     * Wraps another merger and puts generated skeleton results ahead of the node results, so
     * expected entities are present in the merge input even when no node reported them.
     */
    private class NodeResultMergerWithDefaults<T extends StatusEntityId<?>> implements NodeResultMerger<T> {
        private final Supplier<MultipleEntityStatusResults<T>> allResultsGenerator;
        private final NodeResultMerger<T> merger;

        private NodeResultMergerWithDefaults(Supplier<MultipleEntityStatusResults<T>> allResultsGenerator, NodeResultMerger<T> merger) {
            ValidationUtils.checkNull(allResultsGenerator);
            ValidationUtils.checkNull(merger);

            this.allResultsGenerator = allResultsGenerator;
            this.merger = merger;
        }

        @Override
        public MultipleEntityStatusResults<T> merge(List<MultipleEntityStatusResults<T>> multipleEntityStatusResults) {
            // The supplier runs on every merge, so the site skeleton reflects the sites manager's
            // state at merge time rather than at merger creation.
            MultipleEntityStatusResults<T> allSkeletonResults = allResultsGenerator.get();

            List<MultipleEntityStatusResults<T>> allResults = new ArrayList<>();
            allResults.add(allSkeletonResults);
            // A null node list is tolerated; the merge then contains only the skeleton.
            if (multipleEntityStatusResults != null) {
                allResults.addAll(multipleEntityStatusResults);
            }

            return merger.merge(allResults);
        }
    }

    /**
     * Each branch builds a merger for the concrete id type that matches the statusEntityType
     * constant it tested, which is what makes the unchecked cast to NodeResultMerger<T> line up
     * with T.
     */
    @SuppressWarnings("unchecked")
    private <T extends StatusEntityId<?>> NodeResultMerger<T> getMerger(StatusEntityType<T> statusEntityType,
                                                                        Set<DeviceSerial> deviceSerials) throws IllegalArgumentException {
        ValidationUtils.checkNull(statusEntityType);
        ValidationUtils.checkNull(deviceSerials);

        if (StatusEntityType.SITE.equals(statusEntityType)) {
            return (NodeResultMerger<T>) new NodeResultMergerWithDefaults<SiteStatusEntityId>(() -> {
                // Copied into a new ArrayList so appending the unspecified site does not change
                // the collection returned by the sites manager.
                List<Site> sites = new ArrayList<>(sitesManager.getSites());

                Extractor<DeviceSerial, String> deviceToSiteNameExtractor = EntityPropertiesLookups.deviceToSiteNameOrDefault(userDefinedEntityProperties);
                // Stops at the first queried device whose site name equals the unspecified site's
                // name, so UNSPECIFIED_SITE is appended at most once however many devices map to
                // it.
                for (DeviceSerial deviceSerial : deviceSerials) {
                    String siteName = deviceToSiteNameExtractor.extract(deviceSerial);
                    if (SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName)) {
                        sites.add(SiteConstants.UNSPECIFIED_SITE);
                        break;
                    }
                }

                // Each site id is wrapped in a SiteStatusEntityId and turned into an empty result,
                // giving one seeded entry per site.
                List<EntityStatusResult<SiteStatusEntityId>> seededResults = sites.stream()
                        .map(Site::getId)
                        .map(SiteStatusEntityId::new)
                        .map(EntityStatusResult::emptyResult)
                        .collect(Collectors.toList());

                return new MultipleEntityStatusResults<>(seededResults);
            }, new SimpleResultMerger<SiteStatusEntityId>());
        } else if (StatusEntityType.DEVICE.equals(statusEntityType)) {
            return (NodeResultMerger<T>) new NodeResultMergerWithDefaults<DeviceStatusEntityId>(() -> {
                // One empty result per queried device serial; an empty serial set gives an empty
                // skeleton, so only node results are merged.
                List<EntityStatusResult<DeviceStatusEntityId>> seededResults = deviceSerials.stream()
                        .map(DeviceStatusEntityId::new)
                        .map(EntityStatusResult::emptyResult)
                        .collect(Collectors.toList());

                return new MultipleEntityStatusResults<>(seededResults);
            }, new SimpleResultMerger<DeviceStatusEntityId>());
        } else if (StatusEntityType.INTERFACE.equals(statusEntityType)) {
            // Unlike the site and device branches, the interface ids are computed eagerly here,
            // once per query, and the supplier only wraps them in empty results.
            Set<InterfaceStatusEntityId> interfaceStatusEntityIds = InterfaceStatusEntityIndicatorGenerationTask.createSelectedInterfaceStatusEntityIds(deviceSerials, configManager, hierarchyMonitorModel);

            return (NodeResultMerger<T>) new NodeResultMergerWithDefaults<InterfaceStatusEntityId>(() -> {
                List<EntityStatusResult<InterfaceStatusEntityId>> seededResults = interfaceStatusEntityIds.stream()
                        .map(EntityStatusResult::emptyResult)
                        .collect(Collectors.toList());

                return new MultipleEntityStatusResults<>(seededResults);
            }, new SimpleResultMerger<InterfaceStatusEntityId>());
        }

        // Any entity type other than SITE, DEVICE or INTERFACE ends here.
        throw new IllegalArgumentException("No merger provided for " + statusEntityType);
    }
}
