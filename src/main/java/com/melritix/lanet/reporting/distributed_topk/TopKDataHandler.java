package com.melritix.lanet.reporting.distributed_topk;

import java.io.Serializable;

/**
 * Tells a coordinator how to key, rank and combine records. extractFieldValue gives the value that
 * records are ranked by.
 */
public interface TopKDataHandler<R extends Serializable, K extends Serializable> {

    K extractKey(R record);

    double extractFieldValue(R record);

    /**
     *
     * @param record1 object that was returned from the previous listeners in a sorted list
     * @param record2 object that was returned from the current listener
     * @return aggregated/combined object
     * @throws IllegalArgumentException if {@code record1} and {@code record2} don't have the same key
     */
    R aggregate(R record1, R record2);
}
