/*
 * Accumulates a running sum, count, minimum and maximum of float samples measured in one unit, and
 * can merge another accumulator into itself.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class IpslaAggregate implements Serializable {

    private final String unitName;

    /**
     * -1 means no minimum has been recorded yet, and getMin reports 0 while the value is negative.
     */
    private float min = -1;
    /**
     * max starts at 0, so only samples above 0 can raise it.
     */
    private float max = 0;
    private float sum = 0;
    private int count = 0;

    public IpslaAggregate(String unitName) {
        ValidationUtils.checkNull(unitName);
        this.unitName = unitName;
    }

    public float getMax() {
        return this.max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getMin() {
        return min < 0 ? 0 : this.min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getAvg() {
        // For example, after aggregate(5), aggregate(3) and aggregate(7), sum is 15 and count is
        // 3, so this returns 5; with no samples it returns 0 instead of dividing by zero.
        return count > 0 ? (sum / (float) count) : 0;
    }

    public void aggregateSum(float value) {
        this.sum = this.sum + value;
        this.count++;
    }

    public void aggregateMax(float value) {
        if (value > this.max)
            this.max = value;
    }

    public void aggregateMin(float value) {
        // The first sample replaces the -1 marker whatever its value.
        if (this.min == -1) {
            this.min = value;
        } else if (value < this.min) {
            this.min = value;
        }
    }

    public void aggregate(float value) {
        this.aggregateSum(value);
        this.aggregateMax(value);
        this.aggregateMin(value);
    }

    /**
     * Adds the other accumulator's sum and count, folds in its max, and folds in its min unless it
     * never recorded one. It changes only this instance and returns it, so calls can be chained.
     */
    public IpslaAggregate aggregate(IpslaAggregate aggregate) {
        ValidationUtils.checkNull(aggregate);
        this.sum += aggregate.sum;
        this.count += aggregate.count;
        this.aggregateMax(aggregate.max);
        if (aggregate.min != -1)
            this.aggregateMin(aggregate.min);
        return this;
    }

    public String getUnitName() {
        return unitName;
    }


}
