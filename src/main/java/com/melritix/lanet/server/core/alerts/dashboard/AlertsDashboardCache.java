/*
 * Keeps per-request dashboard results as a sorted set of cached periods, each holding per-exporter
 * flex results. Writers add one period at a time and trim the set to a given count by dropping the
 * lowest periods in CachePeriod order. Readers can get the lowest or highest period, a descending
 * snapshot of all periods, or the merged totals of the highest N periods.
 */
package com.melritix.lanet.server.core.alerts.dashboard;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.netflow.systemcache.CachePeriod;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsDashboardCache implements Serializable
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Outer map is keyed by dashboard request. Each inner skip-list map orders its periods by
     * CachePeriod, so firstKey and lastKey are the two ends of that order.
     */
    private final Map<AlertsDashboardRequest, ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>>> cache = new ConcurrentHashMap<>();

    public void clearCache(final AlertsDashboardRequest alertsDashboardRequest)
    {
        LOGGER.info("clearing the alerts dashboard cache for " + alertsDashboardRequest);
        // Replaces any existing periods for the request with a fresh empty map, not clearing the
        // old map in place.
        this.cache.put(alertsDashboardRequest, new ConcurrentSkipListMap<>());
    }

    public void addToCache(
            final AlertsDashboardRequest alertsDashboardRequest,
            final long startTime,
            final long endTime,
            final Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> result,
            final int numPeriods) {
        ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> alertTechnologyCache = cache
                .computeIfAbsent(alertsDashboardRequest, k -> new ConcurrentSkipListMap<>());

        // Locking the request's own period map makes the put and the trim one step, so two
        // concurrent adds cannot both trim against the same size. Readers that copy the map do not
        // take this lock.
        synchronized (alertTechnologyCache) {
            // A period with the same key as an existing one replaces its result.
            alertTechnologyCache.put(new CachePeriod(startTime, endTime), result);

            // For example, with numPeriods 3 and five periods after the put, 5 - 3 = 2 of the
            // lowest keys are removed.
            if (alertTechnologyCache.size() > numPeriods) {
                final int entriesToRemove = alertTechnologyCache.size() - numPeriods;
                LOGGER.trace("Number of entries to remove from cache: {}", entriesToRemove);
                for (int i = 0; i < entriesToRemove; i++) {
                    final CachePeriod toRemove = alertTechnologyCache.firstKey();
                    LOGGER.trace("Removing cached entry: {}", toRemove);
                    alertTechnologyCache.remove(toRemove);
                }
            }
        }
    }

    public CachePeriod getFirst(final AlertsDashboardRequest alertsDashboardRequest) {
        final ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> alertTechnologyCache = cache
                .get(alertsDashboardRequest);

        // Null is returned both when the request has no cache and when its cache is empty.
        if (alertTechnologyCache != null && !alertTechnologyCache.isEmpty()) {
            return alertTechnologyCache.firstKey();
        } else
            return null;
    }

    public CachePeriod getLast(final AlertsDashboardRequest alertsDashboardRequest) {
        final ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> alertTechnologyCache = cache
                .get(alertsDashboardRequest);

        if (alertTechnologyCache != null && !alertTechnologyCache.isEmpty()) {
            return alertTechnologyCache.lastKey();
        } else
            return null;
    }

    /**
     * Returns null when nothing was ever cached for the request; otherwise it returns the merged
     * results of up to numPeriods of the highest periods.
     */
    public Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> aggregatePeriods(
            final AlertsDashboardRequest alertsDashboardRequest,
            final int numPeriods) {
        LOGGER.debug("aggregatePeriods: {}", () -> alertsDashboardRequest.getAlertTechnology());

        final ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> alertTechnologyCache = cache
                .get(alertsDashboardRequest);

        if (alertTechnologyCache != null) {
            return aggregatePeriods(numPeriods, alertsDashboardRequest.getInterval(), alertTechnologyCache);
        } else
            return null;
    }

    public Set<Map.Entry<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>>> getPeriods(
            final AlertsDashboardRequest alertsDashboardRequest) {
        final ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> alertTechnologyCache = cache
                .get(alertsDashboardRequest);

        if (alertTechnologyCache != null) {
            // Returns entries from a copy, highest period first, so later cache updates do not
            // show through the returned set.
            return new ConcurrentSkipListMap<>(alertTechnologyCache).descendingMap().entrySet();
        } else
            return null;
    }

    /**
     * Merges per exporter and per flex key, walking periods from highest to lowest. With
     * numPeriods 2 and five periods cached, only the two highest are merged; a numPeriods of zero
     * or less is never reached by the counter, so every period is merged.
     */
    private Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> aggregatePeriods(
            final int numPeriods,
            final Interval interval,
            final ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> liveCache) {
        final Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> newAggregation = new HashMap<>();
        int periodCount = 0;

        // Make a copy of the original cache, so we can safely iterate over the newest
        // entries while the newest data is being pushed
        final ConcurrentSkipListMap<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> localCopyCache = new ConcurrentSkipListMap<>(liveCache);

        for (final Map.Entry<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> cachePeriodEntry : localCopyCache
                .descendingMap().entrySet()) {
            final Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> periodResult = cachePeriodEntry.getValue();

            for (final Map.Entry<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> periodResultEntry : periodResult
                    .entrySet()) {
                final ExporterId exporterId = periodResultEntry.getKey();
                Map<FlexDataEntry, FlexIntervalDataImpl> newAggregationForExporter = newAggregation.get(exporterId);

                if (newAggregationForExporter == null) {
                    newAggregationForExporter = new HashMap<>();
                    newAggregation.put(exporterId, newAggregationForExporter);
                }

                for (final Map.Entry<FlexDataEntry, FlexIntervalDataImpl> keyValueEntry : periodResultEntry.getValue().entrySet()) {
                    final FlexDataEntry key = keyValueEntry.getKey();
                    FlexIntervalDataImpl aggregatedValue = newAggregationForExporter.get(key);

                    if (aggregatedValue == null) {
                        // Copy the interval data
                        aggregatedValue = new FlexIntervalDataImpl(keyValueEntry.getValue());
                        newAggregationForExporter.put(key, aggregatedValue);
                    } else {
                        aggregatedValue.aggregateFlexIntervalData(keyValueEntry.getValue());
                    }
                }
            }

            if (++periodCount == numPeriods) {
                break;
            }
        }

        return newAggregation;
    }
}
