package com.melritix.lanet.server.core.tech.qos.query;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Type of aggregation performed for interface dataset stats.
 */
public enum AggregatedStatType implements Serializable {
    /**
     * Indicates that a stat is based on average of bins.
     */
    AVERAGE,

    /**
     * Indicates that a stat is based on peak (maximum) of bins.
     */
    PEAK,

    /**
     * Indicates that a stat is corresponding to the 95th percentile of bins.
     */
    PERCENTILE_95,

    /**
     * Indicates that a stat is corresponding to the 99th percentile of bins.
     */
    PERCENTILE_99;

    /**
     * The two percentile kinds, grouped so callers can test membership; the set is an unmodifiable
     * view, so the shared constant cannot be altered.
     */
    public static final Set<AggregatedStatType> PERCENTILE_TYPES =
            Collections.unmodifiableSet(EnumSet.of(PERCENTILE_95, PERCENTILE_99));
}
