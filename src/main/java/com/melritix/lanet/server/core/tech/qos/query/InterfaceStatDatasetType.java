/*
 * Describes the per-interface statistics a QoS query can request, with one enum constant per
 * statistic holding a display name, a traffic direction, a rule for combining bin values and a
 * no-data flag. Each constant's constructor builds its bin aggregator once from the private
 * AggregatorType, and callers then share that instance through getBinAggregator. Two public sets
 * group the above-threshold and under-threshold utilization stats for both directions. readObject
 * rebuilds the transient aggregator from its stored type.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT;

import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.lanet.commons.core.aggregate.PercentileAggregator;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Interface dataset stat.
 */
public enum InterfaceStatDatasetType implements Serializable {
    /**
     * The inbound and outbound groups mirror each other. Only the four utilization threshold stats
     * set the no-data flag, and all four of them average their bins.
     */
    IN_BIT_RATE("Inbound Bit Rate", INPUT, AggregatorType.AVERAGE, false),
    IN_BIT_RATE_PEAK("Inbound Peak Bit Rate", INPUT, AggregatorType.MAX, false),
    IN_BIT_RATE_95_PERCENTILE("Inbound 95th Percentile Bit Rate", INPUT, AggregatorType.PERCENTILE_95, false),
    IN_BIT_RATE_99_PERCENTILE("Inbound 99th Percentile Bit Rate", INPUT, AggregatorType.PERCENTILE_99, false),
    IN_UTILIZATION_ABOVE_THRESHOLD("Inbound Utilization Above Threshold", INPUT, AggregatorType.AVERAGE, true),
    IN_UTILIZATION_UNDER_THRESHOLD("Inbound Utilization Under Threshold", INPUT, AggregatorType.AVERAGE, true),

    OUT_BIT_RATE("Outbound Bit Rate", OUTPUT, AggregatorType.AVERAGE, false),
    OUT_BIT_RATE_PEAK("Outbound Peak Bit Rate", OUTPUT, AggregatorType.MAX, false),
    OUT_BIT_RATE_95_PERCENTILE("Outbound 95th Percentile Bit Rate", OUTPUT, AggregatorType.PERCENTILE_95, false),
    OUT_BIT_RATE_99_PERCENTILE("Outbound 99th Percentile Bit Rate", OUTPUT, AggregatorType.PERCENTILE_99, false),
    OUT_UTILIZATION_ABOVE_THRESHOLD("Outbound Utilization Above Threshold", OUTPUT, AggregatorType.AVERAGE, true),
    OUT_UTILIZATION_UNDER_THRESHOLD("Outbound Utilization Under Threshold", OUTPUT, AggregatorType.AVERAGE, true);

    /**
     * The set is wrapped as unmodifiable, so callers checking membership cannot change this shared
     * grouping.
     */
    public static final Set<InterfaceStatDatasetType> UTILIZATION_ABOVE_THRESHOLD_TYPES =
            Collections.unmodifiableSet(EnumSet.of(IN_UTILIZATION_ABOVE_THRESHOLD, OUT_UTILIZATION_ABOVE_THRESHOLD));

    public static final Set<InterfaceStatDatasetType> UTILIZATION_UNDER_THRESHOLD_TYPES =
            Collections.unmodifiableSet(EnumSet.of(IN_UTILIZATION_UNDER_THRESHOLD, OUT_UTILIZATION_UNDER_THRESHOLD));

    // Type of aggregator supported for bin aggregation.
    private static enum AggregatorType implements Serializable {
        /**
         * Every value here needs a matching case in getBinAggregator. Without one, creating the
         * enum constants throws IllegalArgumentException.
         */
        AVERAGE, MAX, PERCENTILE_95, PERCENTILE_99
    }

    private final String name;
    private final InterfaceDirection ifDirection;
    private final AggregatorType binAggregatorType;
    /**
     * The field is transient because it is derived from binAggregatorType. It is not final, so
     * readObject can assign it again.
     */
    private transient Aggregator<Float, Float> binAggregator;

    // If true, this stat type supports the no-data value concept.
    private final boolean supportsNoDataValues;

    private InterfaceStatDatasetType(String name, InterfaceDirection ifDirection,
            AggregatorType binAggregatorType, boolean supportsNoDataValues) {
        checkNull(name);
        checkNull(ifDirection);
        checkNull(binAggregatorType);

        this.name = name;
        this.ifDirection = ifDirection;
        this.binAggregatorType = binAggregatorType;
        // The aggregator is built once per constant, so every caller of getBinAggregator on that
        // constant receives the same aggregator object.
        this.binAggregator = getBinAggregator(binAggregatorType);
        this.supportsNoDataValues = supportsNoDataValues;
    }

    /**
     * Return the name of the interface dataset stat type.
     * 
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the direction of the statistic (input or output).
     * 
     * @return the direction.
     */
    public InterfaceDirection getIfDirection() {
        return ifDirection;
    }

    /**
     * Return the aggregator of bin values associated with this stat.
     * 
     * @return the bin aggregator.
     */
    public Aggregator<Float, Float> getBinAggregator() {
        // Returns the instance held by the constant rather than building a new one for each call.
        return binAggregator;
    }

    /**
     * Return true if this stat type supports the no-data values.
     * 
     * @return whether or not this stat supports no-data values.
     */
    public boolean isSupportsNoDataValues() {
        return supportsNoDataValues;
    }

    // The transient bin aggregator is rebuilt from its type after deserialization.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        binAggregator = getBinAggregator(binAggregatorType);
    }

    private static Aggregator<Float, Float> getBinAggregator(AggregatorType binAggregatorType) {
        checkNull(binAggregatorType);

        // Maps each type to its aggregator. For example, PERCENTILE_95 yields a
        // PercentileAggregator built with 95.0, so IN_BIT_RATE_95_PERCENTILE reduces its bins to
        // their 95th percentile.
        switch (binAggregatorType) {
        case AVERAGE:
            // The raw cast adapts AverageAggregator to the Float-in, Float-out type that this
            // method returns.
            return (Aggregator) new AverageAggregator(Float.class);
        case MAX:
            // The max aggregator comes from the Aggregators factory instead of being constructed
            // here.
            return Aggregators.getMaxAggregator();
        case PERCENTILE_95:
            return new PercentileAggregator(95.0);
        case PERCENTILE_99:
            return new PercentileAggregator(99.0);
        default:
            throw new IllegalArgumentException("Unsupported type " + binAggregatorType);
        }
    }
}
