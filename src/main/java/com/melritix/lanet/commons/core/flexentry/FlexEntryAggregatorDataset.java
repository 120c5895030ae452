/*
 * Collects the entries belonging to one key entry, indexed by their time. Because the map is a
 * TreeMap, getResults returns entries in ascending time order, and a new entry with a time already
 * present replaces the earlier one.
 */
package com.melritix.lanet.commons.core.flexentry;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class FlexEntryAggregatorDataset<T_FlexDataEntry extends FlexDataEntry> implements Serializable {
    private final T_FlexDataEntry key;
    private final Map<Long, T_FlexDataEntry> data = new TreeMap<>();

    public FlexEntryAggregatorDataset(T_FlexDataEntry key) {
        this.key = key;
    }

    public void putResultData(T_FlexDataEntry resultData) {
        data.put(resultData.getTime(), resultData);
    }

    /**
     * Returns null when no entry has exactly this time.
     */
    public T_FlexDataEntry getResultData(long time) {
        return data.get(time);
    }

    public Collection<T_FlexDataEntry> getResults() {
        return data.values();
    }

    public T_FlexDataEntry getKey() {
        return key;
    }
}
