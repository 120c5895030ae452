/*
 * Abstract base for one random-detect threshold entry: a RandomDetect.Type, a minimum and maximum
 * threshold, and an optional markProbDenom. Its fields are final, so the abstract setters that
 * subclasses implement must return a RandomDetectThreshold instead of changing this one. toString,
 * equals and hashCode read through the getters, and RandomDetect compares its threshold lists with
 * this equals.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

public abstract class RandomDetectThreshold implements Serializable {

    protected final RandomDetect.Type type;
    protected final int minThreshold;
    protected final int maxThreshold;
    /**
     * May be null; equals and hashCode handle that through Objects.equals and Objects.hashCode.
     */
    protected final Integer markProbDenom;

    /**
     * Only type is checked here; the min and max thresholds are stored as given, with no ordering
     * or range check.
     */
    public RandomDetectThreshold(RandomDetect.Type type, int minThreshold, int maxThreshold, Integer markProbDenom) {
        if(type == null) throw new IllegalArgumentException("type is null");
        this.type = type;
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
        this.markProbDenom = markProbDenom;
    }

    public int getMinThreshold() {
        return minThreshold;
    }

    public abstract RandomDetectThreshold setMinThreshold(int minThreshold);

    public int getMaxThreshold() {
        return maxThreshold;
    }

    public abstract RandomDetectThreshold setMaxThreshold(int maxThreshold);

    public Integer getMarkProbDenom() {
        return markProbDenom;
    }

    public abstract RandomDetectThreshold setMarkProbDenom(Integer markProbDenom);

    public RandomDetect.Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "RandomDetectThreshold[type=" + getType() +
                ",minThreshold=" + getMinThreshold() +
                ",maxThreshold=" + getMaxThreshold() +
                ",markProbDenom=" + getMarkProbDenom() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof RandomDetectThreshold)) return false;

        RandomDetectThreshold other = (RandomDetectThreshold) o;
        // The check is instanceof on this base class, so two different subclasses holding the same
        // type, thresholds and markProbDenom compare equal unless a subclass overrides equals.
        return  Objects.equals(getType(), other.getType()) &&
                getMinThreshold() == other.getMinThreshold() &&
                getMaxThreshold() == other.getMaxThreshold() &&
                Objects.equals(getMarkProbDenom(), other.getMarkProbDenom());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^
                Objects.hashCode(getMinThreshold()) ^
                Objects.hashCode(getMaxThreshold()) ^
                Objects.hashCode(getMarkProbDenom());
    }

}
