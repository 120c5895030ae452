/*
 * Models a random-detect setting: a Type of CoS, discard class, DSCP or precedence, an ECN flag,
 * an optional expWeightedConstant and a list of RandomDetectThreshold entries. Every field is
 * final. addRandomDetectThreshold, setEcn and setExpWeightedConstant return either this object,
 * when nothing changes, or a new RandomDetect built through the four-argument constructor.
 * Equality and hashing cover all four fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RandomDetect implements Serializable {

    public enum Type implements Labeled {
        COS("CoS"), DISCARD_CLASS("Discard Class"), DSCP("DSCP"), PRECEDENCE("Precedence");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private final Type type;
    private final boolean ecn;
    private final Integer expWeightedConstant; // null if no expWeightedConstant was specified
    /**
     * Never null: the three-argument constructor starts it empty, and further entries come from
     * addRandomDetectThreshold.
     */
    private final ImmutableList<RandomDetectThreshold> randomDetectThresholds;

    /**
     * A null type or null threshold list is rejected, while a null expWeightedConstant is allowed
     * and means none.
     */
    public RandomDetect(Type type, boolean ecn, Integer expWeightedConstant, List<RandomDetectThreshold> randomDetectThresholds) {
        if(type == null) throw new IllegalArgumentException("type is null");
        if(randomDetectThresholds == null) throw new IllegalArgumentException("randomDetectThresholds is null");
        this.type = type;
        this.ecn = ecn;
        this.expWeightedConstant = expWeightedConstant;
        this.randomDetectThresholds = CollectionUtils.toImmutableList(randomDetectThresholds);
    }

    public RandomDetect(Type type, boolean ecn, Integer expWeightedConstant) {
        if(type == null) throw new IllegalArgumentException("type is null");
        this.type = type;
        this.ecn = ecn;
        this.expWeightedConstant = expWeightedConstant;
        this.randomDetectThresholds = CollectionUtils.emptyImmutableList();
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the expWeightedConstant value or null if none was specified.
     */
    public Integer getExpWeightedConstant() {
        return expWeightedConstant;
    }

    public List<RandomDetectThreshold> getRandomDetectThresholds() {
        return randomDetectThresholds;
    }

    /**
     * Each call returns a new RandomDetect and leaves this one unchanged; chaining two calls on an
     * empty instance gives a result holding both thresholds.
     */
    public RandomDetect addRandomDetectThreshold(RandomDetectThreshold randomDetectThreshold) {
        if(randomDetectThreshold == null) throw new IllegalArgumentException("randomDetectThreshold is null");
        List<RandomDetectThreshold> randomDetectThresholds = CollectionUtils.immutableAdd(this.randomDetectThresholds, randomDetectThreshold);
        return new RandomDetect(type, ecn, expWeightedConstant, randomDetectThresholds);
    }

    public RandomDetect setEcn(boolean ecn) {
        // Returns the same reference when the flag already matches, so no object is built for a
        // no-op.
        if(this.ecn == ecn) return this;
        return new RandomDetect(type, ecn, expWeightedConstant, randomDetectThresholds);
    }

    public RandomDetect setExpWeightedConstant(Integer expWeightedConstant) {
        // Objects.equals treats two nulls as equal, so clearing a constant that is already absent
        // returns this.
        if(Objects.equals(this.expWeightedConstant, expWeightedConstant)) return this;
        return new RandomDetect(type, ecn, expWeightedConstant, randomDetectThresholds);
    }

    public boolean isEcn() {
        return ecn;
    }

    @Override
    public String toString() {
        return "RandomDetect[Type=" + type + ",ecn="+ ecn + ",expWeightedConstant="+ expWeightedConstant + ",randomDetectThresholds=" + randomDetectThresholds +"]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RandomDetect)) return false;

        RandomDetect rd = (RandomDetect) o;
        // Comparing the threshold lists relies on RandomDetectThreshold.equals, which checks type,
        // both thresholds and markProbDenom.
        return Objects.equals(type, rd.type) &&
                ecn == rd.ecn &&
                Objects.equals(expWeightedConstant, rd.expWeightedConstant) &&
                Objects.equals(randomDetectThresholds, rd.randomDetectThresholds);
    }

    @Override
    public int hashCode() {
        // XOR of the field hashes, with ecn counted as 1 or 0. Every field compared in equals is
        // included, so equal objects give equal hashes.
        return Objects.hashCode(type) ^ (ecn ? 1 : 0) ^ Objects.hashCode(expWeightedConstant) ^ Objects.hashCode(randomDetectThresholds);
    }

}
