/*
 * Holds one random-detect threshold entry keyed by an integer discard class, and passes the
 * RandomDetect.Type.DISCARD_CLASS tag, both thresholds and the mark-probability denominator to the
 * parent. The setters are copy-on-change: each returns this when the value is unchanged, and
 * otherwise returns a new instance with only that field replaced, so callers must keep the
 * returned object. equals and hashCode compare the type, discard class, both thresholds and the
 * nullable denominator.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class DiscardClassRandomDetectThreshold extends RandomDetectThreshold {
    private final int discardClassValue;

    /**
     * The discard class is not range-checked, so any int, including a negative one, is stored as
     * given.
     */
    public DiscardClassRandomDetectThreshold(int discardClassValue, int minThreshold, int maxThreshold, Integer markProbDenom) {
        super(RandomDetect.Type.DISCARD_CLASS, minThreshold, maxThreshold, markProbDenom);
        this.discardClassValue = discardClassValue;
    }

    public int getDiscardClassValue() {
        return discardClassValue;
    }

    public DiscardClassRandomDetectThreshold setDiscardClassValue(int discardClassValue) {
        if (this.discardClassValue == discardClassValue) {
            return this;
        } else {
            // The other three values are read straight from the inherited fields, so the copy
            // keeps this instance's thresholds and denominator.
            return new DiscardClassRandomDetectThreshold(discardClassValue, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public DiscardClassRandomDetectThreshold setMinThreshold(int minThreshold) {
        if (this.minThreshold == minThreshold) {
            return this;
        } else {
            return new DiscardClassRandomDetectThreshold(discardClassValue, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public DiscardClassRandomDetectThreshold setMaxThreshold(int maxThreshold) {
        if (this.maxThreshold == maxThreshold) {
            return this;
        } else {
            return new DiscardClassRandomDetectThreshold(discardClassValue, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public DiscardClassRandomDetectThreshold setMarkProbDenom(Integer markProbDenom) {
        // Objects.equals is used because the denominator is an Integer that may be null, and two
        // nulls count as unchanged.
        if (Objects.equals(this.markProbDenom, markProbDenom)) {
            return this;
        } else {
            return new DiscardClassRandomDetectThreshold(discardClassValue, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public String toString() {
        return "DiscardClassRandomDetectThreshold [type=" + getType() + ",discardClass=" + discardClassValue + ",minThreshold=" + getMinThreshold() + ",maxThreshold=" + getMaxThreshold() + ",markProbDenom=" + getMarkProbDenom() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DiscardClassRandomDetectThreshold)) {
            return false;
        }
        DiscardClassRandomDetectThreshold i = (DiscardClassRandomDetectThreshold) o;
        // The class is final, so the instanceof check above admits only this exact class.
        return Objects.equals(getType(), i.getType()) && discardClassValue == i.discardClassValue && getMinThreshold() == i.getMinThreshold() && getMaxThreshold() == i.getMaxThreshold() && Objects.equals(getMarkProbDenom(), i.getMarkProbDenom());
    }

    @Override
    public int hashCode() {
        // Integer.hashCode is the value itself, so for example a min of 10 and a max of 20
        // contribute 10 ^ 20 = 30 to the combined hash.
        return Objects.hashCode(getType()) ^ Objects.hashCode(discardClassValue) ^ Objects.hashCode(getMinThreshold()) ^ Objects.hashCode(getMaxThreshold()) ^ Objects.hashCode(getMarkProbDenom());
    }
}
