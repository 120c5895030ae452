/*
 * Groups aggregator datasets by the entry each one reports as its key, keeping them in the order
 * they were first added.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a group of datasets.
 */
public class FlexAggregatorDatasets implements Serializable {
    private Map<FlexDataEntry, FlexAggregatorDataset> datasets = new LinkedHashMap<FlexDataEntry, FlexAggregatorDataset>();

    /**
     * Adds a data-set.
     */
    public void addDataset(final FlexAggregatorDataset dataset) {
        // The key comes from the dataset itself; adding another dataset with an equal key replaces
        // the first but keeps its original position in iteration order.
        datasets.put(dataset.getKey(), dataset);
    }

    /**
     * Returns a data-set based on a key.
     */
    public FlexAggregatorDataset getDataset(final FlexDataEntry key) {
        return datasets.get(key);
    }

    /**
     * Returns all the keys.
     */
    public Set<FlexDataEntry> getKeys() {
        return datasets.keySet();
    }

    /**
     * Returns all the data-set entries.
     */
    public Set<Map.Entry<FlexDataEntry, FlexAggregatorDataset>> entrySet() {
        return datasets.entrySet();
    }

    public Collection<FlexAggregatorDataset> getDatasets() {
        return datasets.values();
    }

    public Map<FlexDataEntry, FlexAggregatorDataset> getDatasetsMap() {
        // Returns the internal map itself, so changes made through it alter this group directly.
        return datasets;
    }
}
