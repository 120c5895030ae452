/*
 * Pairs a key entry with one entry holding its aggregated value. Both are stored as given, with no
 * null checks, and returned unchanged by the getters.
 */
package com.melritix.lanet.commons.core.flexentry;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;

public class FlexEntryAggregatorTotalDataEntry<T_FlexDataEntry extends FlexDataEntry> implements Serializable {
    private final T_FlexDataEntry key;
    private final T_FlexDataEntry aggregatedValue;

    public FlexEntryAggregatorTotalDataEntry(T_FlexDataEntry key, T_FlexDataEntry aggregatedValue) {
        this.key = key;
        this.aggregatedValue = aggregatedValue;
    }

    public T_FlexDataEntry getKey() {
        return key;
    }

    public T_FlexDataEntry getAggregatedValue() {
        return aggregatedValue;
    }
}
