package com.melritix.lanet.commons.core.nfstore.query.aggregation;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a collection of aggregate byte buffers.
 */
public class FlexAggregatorDatasetByByteBuffer implements Serializable {
    /**
     * Keyed by interval time. A second put for the same time replaces the earlier buffer.
     */
    private final Map<Long, ImmutableByteBuffer> data = new HashMap<>();

    /**
     * Adds a result data with timestamp.
     */
    public void putResultData(final long intervalTime, final ImmutableByteBuffer resultData) {
        data.put(intervalTime, resultData);
    }

    /**
     * Returns the result data.
     */
    public Set<Map.Entry<Long, ImmutableByteBuffer>> entrySet() {
        // This is a live view of the map, so removing through it removes data.
        return data.entrySet();
    }

    /**
     * @return Returns the result by time.
     */
    public ImmutableByteBuffer getResultData(final long time) {
        // Returns null for a time with no result.
        return data.get(time);
    }

    /**
     * Return all results.
     */
    public Collection<ImmutableByteBuffer> getResults() {
        return data.values();
    }
}
