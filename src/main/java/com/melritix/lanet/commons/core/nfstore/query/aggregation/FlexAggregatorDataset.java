package com.melritix.lanet.commons.core.nfstore.query.aggregation;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeMap;

/**
 * One time series of an aggregation: the entry that keys it, the interval width and its data points
 * (one entry per interval, keyed and ordered by the entry's time).
 */
public class FlexAggregatorDataset implements Serializable {

    private final FlexDataEntry key;
    private final long interval;
    private final TreeMap<Long, FlexDataEntry> data;

    public FlexAggregatorDataset(final FlexDataEntry key, final long interval) {
        this(key, interval, new TreeMap<>());
    }

    public FlexAggregatorDataset(final FlexDataEntry key, final long interval, final TreeMap<Long, FlexDataEntry> data) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(data);
        this.key = key;
        this.interval = interval;
        this.data = data;
    }

    public FlexDataEntry getKey() {
        return key;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Adds a data point; a later point of the same time replaces the earlier one.
     */
    public void putResultData(final FlexDataEntry entry) {
        data.put(entry.getTime(), entry);
    }

    /**
     * Returns the backing map itself, so callers' changes alter this dataset.
     */
    public TreeMap<Long, FlexDataEntry> getData() {
        return data;
    }

    /**
     * Returns the data points in time order.
     */
    public Collection<FlexDataEntry> getResults() {
        return data.values();
    }

    @Override
    public String toString() {
        return "FlexAggregatorDataset[key=" + key + ", interval=" + interval + ", points=" + data.size() + "]";
    }
}
