/*
 * Maps byte buffer keys to per-interval dataset collections in a hash map, so keys, entries and
 * datasets come back in no defined order.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of data-sets.
 */
public class FlexAggregatorDatasetsByByteBuffer implements Serializable {
    private Map<ImmutableByteBuffer, FlexAggregatorDatasetByByteBuffer> datasets = new HashMap<>();

    /**
     * Adds a data-set.
     */
    public void addDataset(final ImmutableByteBuffer byteBuffer, final FlexAggregatorDatasetByByteBuffer dataset) {
        // An equal buffer key replaces the dataset already stored under it.
        datasets.put(byteBuffer, dataset);
    }

    /**
     * Returns a data-set.
     */
    public FlexAggregatorDatasetByByteBuffer getDataset(final ByteBuffer byteBuffer) {
        // Accepts any ByteBuffer, but a match depends on its equals and hashCode agreeing with the
        // stored ImmutableByteBuffer keys; otherwise null is returned.
        return datasets.get(byteBuffer);
    }

    /**
     * Returns the keys for all data-sets.
     */
    public Set<ImmutableByteBuffer> getKeys() {
        return datasets.keySet();
    }

    /**
     * Returns all the data-set entries.
     */
    public Set<Map.Entry<ImmutableByteBuffer, FlexAggregatorDatasetByByteBuffer>> entrySet() {
        // Returns a live view of the map, so removals through it change this set of datasets.
        return datasets.entrySet();
    }

    public Collection<FlexAggregatorDatasetByByteBuffer> getDatasets() {
        return datasets.values();
    }
}
