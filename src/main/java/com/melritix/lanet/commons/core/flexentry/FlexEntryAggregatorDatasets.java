/*
 * Groups FlexEntryAggregatorDataset instances by their key entry in a HashMap, so lookups depend
 * on the key type's equals and hashCode. Adding a dataset whose key equals an existing one
 * replaces it, and getDatasets returns them in no defined order.
 */
package com.melritix.lanet.commons.core.flexentry;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FlexEntryAggregatorDatasets<T_FlexDataEntry extends FlexDataEntry> implements Serializable {
    private Map<T_FlexDataEntry, FlexEntryAggregatorDataset<T_FlexDataEntry>> datasets = new HashMap<>();

    public void addDataset(FlexEntryAggregatorDataset<T_FlexDataEntry> dataset) {
        datasets.put(dataset.getKey(), dataset);
    }

    public FlexEntryAggregatorDataset<T_FlexDataEntry> getDataset(T_FlexDataEntry key) {
        return datasets.get(key);
    }

    public Collection<FlexEntryAggregatorDataset<T_FlexDataEntry>> getDatasets() {
        return datasets.values();
    }
}
