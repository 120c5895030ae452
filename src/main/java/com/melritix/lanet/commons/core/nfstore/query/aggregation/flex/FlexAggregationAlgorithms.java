package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

/**
 * Algorithms available for aggregating flex field values.
 */
public enum FlexAggregationAlgorithms {
    /**
     * FlexByteArrayAggregation fetches byte positions for exactly these three, so a new constant
     * needs handling there.
     */
    SUM, MAX, MIN;
}
