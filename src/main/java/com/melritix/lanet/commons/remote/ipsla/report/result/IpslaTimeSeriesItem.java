/*
 * Holds one Ipsla item's aggregate counts and metric values plus eight time series of points, and
 * merges such items. Each series lives both in its own field and in a map keyed by
 * IpslaMetricType. Both constructors register the field collections in the map, and every series
 * setter replaces the map entry and the field together, so lookup by metric and the direct getter
 * return the same collection. aggregate folds a matching item's counts, values and points into
 * this one, picks destination and tag by the later latency SD data, and re-sorts each series.
 * getOnlyNonEmptySeriesMap exposes just the series that hold points.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpslaTimeSeriesItem extends IpslaAggregateItem {

    /**
     * Values are the series collections themselves, not copies, so points appended through a
     * getter's collection are also visible through getSeriesByName.
     */
    private final Map<IpslaMetricType, Collection<IpslaTimeSeriesPoint>> seriesNameToSeriesPointsMap = new HashMap<>();

    private Collection<IpslaTimeSeriesPoint> latencySDTimeSeries = new ArrayList<>();
    private Collection<IpslaTimeSeriesPoint> latencyDSTimeSeries = new ArrayList<>();

    private Collection<IpslaTimeSeriesPoint> jitterSDTimeSeries = new ArrayList<>();
    private Collection<IpslaTimeSeriesPoint> jitterDSTimeSeries = new ArrayList<>();

    private Collection<IpslaTimeSeriesPoint> lossSDTimeSeries = new ArrayList<>();
    private Collection<IpslaTimeSeriesPoint> lossDSTimeSeries = new ArrayList<>();
    private Collection<IpslaTimeSeriesPoint> lossTimeSeries = new ArrayList<>();

    private Collection<IpslaTimeSeriesPoint> mosTimeSeries = new ArrayList<>();

    /**
     * Every series starts as an empty ArrayList, so the getters and aggregate can call isEmpty and
     * addAll without null checks.
     */
    public IpslaTimeSeriesItem(DeviceSerial serial, IpSla.Type type, String id) {
        super(serial, type, id);

        // fill seriesMap
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LATENCY_SDT_SERIES_NAME, latencySDTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LATENCY_DST_SERIES_NAME, latencyDSTimeSeries);

        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.JITTER_SDT_SERIES_NAME, jitterSDTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.JITTER_DST_SERIES_NAME, jitterDSTimeSeries);

        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_SDT_SERIES_NAME, lossSDTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_DST_SERIES_NAME, lossDSTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_SERIES_NAME, lossTimeSeries);

        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.MOS_SERIES_NAME, mosTimeSeries);
    }

    /**
     * Copies the identity, counts, destination, tag and the eight metric values of another
     * aggregate item, but no time series. All eight series start empty even when the source is an
     * IpslaTimeSeriesItem with points.
     */
    public IpslaTimeSeriesItem(IpslaAggregateItem item) {
        super(item.getSerial(), item.getType(), item.getId());

        // fill seriesMap
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LATENCY_SDT_SERIES_NAME, latencySDTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LATENCY_DST_SERIES_NAME, latencyDSTimeSeries);

        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.JITTER_SDT_SERIES_NAME, jitterSDTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.JITTER_DST_SERIES_NAME, jitterDSTimeSeries);

        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_SDT_SERIES_NAME, lossSDTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_DST_SERIES_NAME, lossDSTimeSeries);
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_SERIES_NAME, lossTimeSeries);

        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.MOS_SERIES_NAME, mosTimeSeries);

        // The attempts count is taken from the source's getRecords value, the same pairing that
        // aggregate uses when summing.
        setAttempts(item.getRecords());
        setPassCount(item.getPassCount());
        setWarningCount(item.getWarningCount());
        setErrorCount(item.getErrorCount());

        setDestination(item.getDestination());
        setTag(item.getTag());

        setLossSDValue(item.getLossSDValue());
        setLossDSValue(item.getLossDSValue());
        setLossValue(item.getLossValue());

        setJitterSDValue(item.getJitterSDValue());
        setJitterDSValue(item.getJitterDSValue());

        setLatencySDValue(item.getLatencySDValue());
        setLatencyDSValue(item.getLatencyDSValue());

        setMosValue(item.getMosValue());
    }

    /**
     * Returns the collection currently registered for the metric, so changes to it show in the
     * matching getter. For a metric type never put into the map, HashMap.get yields null.
     */
    public Collection<IpslaTimeSeriesPoint> getSeriesByName(IpslaMetricType metricName) {
        ValidationUtils.checkNull(metricName);

        return this.seriesNameToSeriesPointsMap.get(metricName);
    }

    public Collection<IpslaTimeSeriesPoint> getLatencySDTimeSeries() {
        return latencySDTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getLatencyDSTimeSeries() {
        return latencyDSTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getJitterSDTimeSeries() {
        return jitterSDTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getJitterDSTimeSeries() {
        return jitterDSTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getLossSDTimeSeries() {
        return lossSDTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getLossDSTimeSeries() {
        return lossDSTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getLossTimeSeries() {
        return lossTimeSeries;
    }

    public Collection<IpslaTimeSeriesPoint> getMosTimeSeries() {
        return mosTimeSeries;
    }

    /**
     * Each series setter replaces the map entry as well as the field. Assigning the field alone
     * would leave getSeriesByName and getOnlyNonEmptySeriesMap on the old collection.
     */
    public void setLatencySDTimeSeries(Collection<IpslaTimeSeriesPoint> latencySDTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LATENCY_SDT_SERIES_NAME, latencySDTimeSeries);
        this.latencySDTimeSeries = latencySDTimeSeries;
    }

    public void setLatencyDSTimeSeries(Collection<IpslaTimeSeriesPoint> latencyDSTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LATENCY_DST_SERIES_NAME, latencyDSTimeSeries);
        this.latencyDSTimeSeries = latencyDSTimeSeries;
    }

    public void setJitterSDTimeSeries(Collection<IpslaTimeSeriesPoint> jitterSDTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.JITTER_SDT_SERIES_NAME, jitterSDTimeSeries);
        this.jitterSDTimeSeries = jitterSDTimeSeries;
    }

    public void setJitterDSTimeSeries(Collection<IpslaTimeSeriesPoint> jitterDSTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.JITTER_DST_SERIES_NAME, jitterDSTimeSeries);
        this.jitterDSTimeSeries = jitterDSTimeSeries;
    }

    public void setLossSDTimeSeries(Collection<IpslaTimeSeriesPoint> lossSDTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_SDT_SERIES_NAME, lossSDTimeSeries);
        this.lossSDTimeSeries = lossSDTimeSeries;
    }

    public void setLossDSTimeSeries(Collection<IpslaTimeSeriesPoint> lossDSTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_DST_SERIES_NAME, lossDSTimeSeries);
        this.lossDSTimeSeries = lossDSTimeSeries;
    }

    public void setLossTimeSeries(Collection<IpslaTimeSeriesPoint> lossTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.LOSS_SERIES_NAME, lossTimeSeries);
        this.lossTimeSeries = lossTimeSeries;
    }

    public void setMosTimeSeries(Collection<IpslaTimeSeriesPoint> mosTimeSeries) {
        this.seriesNameToSeriesPointsMap.put(IpslaMetricType.MOS_SERIES_NAME, mosTimeSeries);
        this.mosTimeSeries = mosTimeSeries;
    }

    /**
     * @return only NON EMPTY TIME SERIES
     */
    public Map<IpslaMetricType, Collection<IpslaTimeSeriesPoint>> getOnlyNonEmptySeriesMap() {
        // Builds a new map on each call from the entries whose collection is not empty. For
        // example, an item with points only in latency SD and MOS yields exactly those two keys.
        return (Map) this.seriesNameToSeriesPointsMap.entrySet()
                .stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * @return current (updated) instance
     */
    public IpslaTimeSeriesItem aggregate(IpslaTimeSeriesItem item) {
        // Merges only when serial, type and id all match; any other item leaves this instance
        // untouched, and this is still returned. Record, pass, warning and error counts are
        // summed, with the sum of records stored through setAttempts.
        if (this.getSerial().equals(item.getSerial()) && this.getType().equals(item.getType()) && this.getId().equals(item.getId())) {
            // sum properties
            this.setAttempts(this.getRecords() + item.getRecords());
            this.setPassCount(this.getPassCount() + item.getPassCount());
            this.setWarningCount(this.getWarningCount() + item.getWarningCount());
            this.setErrorCount(this.getErrorCount() + item.getErrorCount());

            // Each metric value is combined with the other item's matching value through its own
            // aggregate method, and the result is stored back.
            this.setLossSDValue(this.getLossSDValue().aggregate(item.getLossSDValue()));
            this.setLossDSValue(this.getLossDSValue().aggregate(item.getLossDSValue()));
            this.setLossValue(this.getLossValue().aggregate(item.getLossValue()));

            this.setJitterSDValue(this.getJitterSDValue().aggregate(item.getJitterSDValue()));
            this.setJitterDSValue(this.getJitterDSValue().aggregate(item.getJitterDSValue()));

            this.setLatencySDValue(this.getLatencySDValue().aggregate(item.getLatencySDValue()));
            this.setLatencyDSValue(this.getLatencyDSValue().aggregate(item.getLatencyDSValue()));

            this.setMosValue(this.getMosValue().aggregate(item.getMosValue()));

            // update properties which takes from latest added records
            boolean updateDestinationAndTag = false;
            // Destination and tag come from the item whose latency SD series reaches later. If
            // ours is empty, any non-empty incoming series wins. If both have points, the incoming
            // one wins only when its latest date is strictly after ours: ours ending at 10:00 and
            // theirs at 10:05 updates, while equal ends keep ours. An empty incoming series never
            // updates.
            if (this.latencySDTimeSeries.isEmpty()) {
                if (!item.getLatencySDTimeSeries().isEmpty()) {
                    updateDestinationAndTag = true;
                }
            } else {
                if (!item.getLatencySDTimeSeries().isEmpty()) {
                    Date latestDate = getLatestDate(this.latencySDTimeSeries);
                    Date latestDate2 = getLatestDate(item.getLatencySDTimeSeries());
                    if (latestDate.before(latestDate2)) {
                        updateDestinationAndTag = true;
                    }
                }
            }

            // The decision above must run before the appends below. Once the incoming points are
            // added, our latest date would already include theirs, and the strict comparison could
            // never pick the item.
            if (updateDestinationAndTag) {
                this.setDestination(item.getDestination());
                this.setTag(item.getTag());
            }

            // sum time series
            this.latencySDTimeSeries.addAll(item.getLatencySDTimeSeries());
            this.latencyDSTimeSeries.addAll(item.getLatencyDSTimeSeries());

            this.jitterSDTimeSeries.addAll(item.getJitterSDTimeSeries());
            this.jitterDSTimeSeries.addAll(item.getJitterDSTimeSeries());

            this.lossSDTimeSeries.addAll(item.getLossSDTimeSeries());
            this.lossDSTimeSeries.addAll(item.getLossDSTimeSeries());
            this.lossTimeSeries.addAll(item.getLossTimeSeries());

            this.mosTimeSeries.addAll(item.getMosTimeSeries());

            // sort time series
            List<IpslaTimeSeriesPoint> sortedCollection = new ArrayList<>(this.latencySDTimeSeries);
            // After appending, every series is copied into a fresh list, sorted by the points'
            // natural ordering and installed through its setter, which also moves the map entry to
            // the sorted list. Duplicate points from both items are kept.
            Collections.sort(sortedCollection);
            this.setLatencySDTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.latencyDSTimeSeries);
            Collections.sort(sortedCollection);
            this.setLatencyDSTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.jitterSDTimeSeries);
            Collections.sort(sortedCollection);
            this.setJitterSDTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.jitterDSTimeSeries);
            Collections.sort(sortedCollection);
            this.setJitterDSTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.lossSDTimeSeries);
            Collections.sort(sortedCollection);
            this.setLossSDTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.lossDSTimeSeries);
            Collections.sort(sortedCollection);
            this.setLossDSTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.lossTimeSeries);
            Collections.sort(sortedCollection);
            this.setLossTimeSeries(sortedCollection);

            sortedCollection = new ArrayList<>(this.mosTimeSeries);
            Collections.sort(sortedCollection);
            this.setMosTimeSeries(sortedCollection);
        }

        // Returning this lets callers fold several items in a chain, e.g.
        // first.aggregate(second).aggregate(third).
        return this;
    }

    /**
     * Returns the date of the point that compares greatest under its natural ordering. The
     * collection must be non-null and non-empty, which aggregate ensures by calling it only on
     * series it has checked to have points.
     */
    private Date getLatestDate(Collection<IpslaTimeSeriesPoint> collection) {
        ValidationUtils.checkNull(collection);
        ValidationUtils.checkEmptyCollection(collection);

        return collection.stream().max(new ComparableComparator<>()).get().getDate();
    }
}
