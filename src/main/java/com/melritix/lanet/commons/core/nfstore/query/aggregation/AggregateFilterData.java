package com.melritix.lanet.commons.core.nfstore.query.aggregation;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

/**
 * Keeps track of the aggregate value of bytes including an aggregate flow count.
 */
public class AggregateFilterData implements Serializable {
    private long aggregateBytes;
    /**
     * The flow count is an int and the byte total is a long. Neither addition is checked, so the
     * flow count wraps past Integer.MAX_VALUE.
     */
    private int aggregateFlowCount;

    /**
     * Default constructor.
     */
    public AggregateFilterData() {
        // A new instance starts at zero bytes and zero flows.
        this(0, 0);
    }

    /**
     * Constructor to set values at instantiation.
     */
    public AggregateFilterData(final long aggregateBytes, final int aggregateFlowCount) {
        this.aggregateBytes = aggregateBytes;
        this.aggregateFlowCount = aggregateFlowCount;
    }

    /**
     * Sets the aggregate byte count.
     */
    public void setAggregateBytes(final long aggregateBytes) {
        this.aggregateBytes = aggregateBytes;
    }

    /**
     * Returns the aggregate byte count.
     */
    public long getAggregateBytes() {
        return aggregateBytes;
    }

    /**
     * Adds to the aggregate byte count.
     */
    public void addToAggregateBytes(final long aggregateBytes) {
        this.aggregateBytes += aggregateBytes;
    }

    /**
     * Sets the aggregate flow count.
     */
    public void setAggregateFlowCount(final int aggregateFlowCount) {
        this.aggregateFlowCount = aggregateFlowCount;
    }

    /**
     * Returns the aggregate flow count.
     */
    public int getAggregateFlowCount() {
        return aggregateFlowCount;
    }

    /**
     * Adds to the aggregate flow count.
     */
    public void addToAggregateFlows(final int flowCount) {
        this.aggregateFlowCount += flowCount;
    }

    /**
     * Adds the given aggregate data to the local aggregate data.
     */
    public void addAggregateData(final AggregateFilterData aggregateData) {
        // A null argument is passed to checkNull before either total is touched. Passing this
        // instance doubles both totals.
        ValidationUtils.checkNull(aggregateData);
        addToAggregateBytes(aggregateData.getAggregateBytes());
        addToAggregateFlows(aggregateData.getAggregateFlowCount());
    }
}
