/*
 * Immutable priority queueing entry of type Type.PRIORITY with an optional priority level, rate,
 * rate unit and burst size, plus the unknown elements held by Queueing. Both constructors enforce
 * the same pairing: rate and unit are present together or absent together, and a burst size needs
 * a rate. Every setter builds its copy through the five-argument constructor, so each change is
 * checked against these rules, and replaceUnknownElements is where the unknown-element setters
 * produce their copies.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * POJO class that represents a priority queueing entry.
 *
 */
@Immutable
public final class PriorityQueueing extends Queueing {

    private final Integer priorityLevel;
    private final Long rate;
    private final RateUnit rateUnit;
    private final Long burstSize;

    public PriorityQueueing(Integer priorityLevel, Long rate, RateUnit rateUnit, Long burstSize) {
        super(Type.PRIORITY);
        // e.g. (1, 50, PERCENT, null) and (null, null, null, null) pass, while (1, 100, null,
        // null) and (1, null, null, 1000) throw IllegalArgumentException; the priority level is
        // not checked here.
        if (rate != null && rateUnit == null) {
            throw new IllegalArgumentException("rateUnit is null when rate is not null");
        } else if (rate == null && rateUnit != null) {
            throw new IllegalArgumentException("rate is null when rateUnit is not null");
        } else if (rate == null && burstSize != null) {
            throw new IllegalArgumentException("burstSize is not null when rate is null");
        }
        this.priorityLevel = priorityLevel;
        this.rate = rate;
        this.rateUnit = rateUnit;
        this.burstSize = burstSize;
    }

    public PriorityQueueing(Integer priorityLevel, Long rate, RateUnit rateUnit, Long burstSize, List<String> unknownElements) {
        super(Type.PRIORITY, unknownElements);
        if (rate != null && rateUnit == null) {
            throw new IllegalArgumentException("rateUnit is null when rate is not null");
        } else if (rate == null && rateUnit != null) {
            throw new IllegalArgumentException("rate is null when rateUnit is not null");
        } else if (rate == null && burstSize != null) {
            throw new IllegalArgumentException("burstSize is not null when rate is null");
        }
        this.priorityLevel = priorityLevel;
        this.rate = rate;
        this.rateUnit = rateUnit;
        this.burstSize = burstSize;
    }

    public Integer getPriorityLevel() {
        return priorityLevel;
    }

    /**
     * Unlike the other setters, this one always builds a new instance, even for an unchanged
     * level, and it rejects a null level when no rate is set.
     */
    public PriorityQueueing setPriorityLevel(Integer priorityLevel) {
        if (rate == null && priorityLevel == null) {
            throw new IllegalArgumentException("at least one of priorityLevel or rate must not be null");
        } else {
            return new PriorityQueueing(priorityLevel, rate, rateUnit, burstSize, unknownElements);
        }
    }

    public Long getRate() {
        return rate;
    }

    /**
     * The constructor rejects the result if it splits rate from unit, that is setting null while a
     * unit is held or a value while none is; so an entry without a rate cannot gain one through
     * setRate or setRateUnit alone, and a new instance has to be constructed with both.
     */
    public PriorityQueueing setRate(Long rate) {
        if (Objects.equals(this.rate, rate)) {
            return this;
        } else {
            return new PriorityQueueing(priorityLevel, rate, rateUnit, burstSize, unknownElements);
        }
    }

    public RateUnit getRateUnit() {
        return rateUnit;
    }

    public PriorityQueueing setRateUnit(RateUnit rateUnit) {
        // Checked before the equality shortcut, so a null unit is refused whenever a rate is held.
        if (rate != null && rateUnit == null) {
            throw new IllegalArgumentException("rateUnit is null when rate is not null");
        } else if (Objects.equals(this.rateUnit, rateUnit)) {
            return this;
        } else {
            return new PriorityQueueing(priorityLevel, rate, rateUnit, burstSize, unknownElements);
        }
    }

    public Long getBurstSize() {
        return burstSize;
    }

    /**
     * A non-null burst size on an entry without a rate fails in the constructor.
     */
    public PriorityQueueing setBurstSize(Long burstSize) {
        if (Objects.equals(this.burstSize, burstSize)) {
            return this;
        } else {
            return new PriorityQueueing(priorityLevel, rate, rateUnit, burstSize, unknownElements);
        }
    }

    @Override
    protected PriorityQueueing replaceUnknownElements(List<String> unknownElements) {
        return new PriorityQueueing(priorityLevel, rate, rateUnit, burstSize, unknownElements);
    }

    @Override
    public PriorityQueueing setUnknownElements(List<String> unknownElements) {
        // A list with the same strings in the same order returns this.
        if (this.unknownElements.equals(unknownElements)) {
            return this;
        } else {
            return replaceUnknownElements(unknownElements);
        }
    }

    @Override
    public PriorityQueueing addUnknownElement(String unknownElement) {
        if (unknownElement == null) {
            throw new IllegalArgumentException("unknownElement is null");
        }
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        return replaceUnknownElements(unknownElements);
    }

    @Override
    public String toString() {
        return "PriorityQueueing[priorityLevel=" + priorityLevel + ", rate=" + rate + ",rateUnit=" + rateUnit + ",burstSize="
                + burstSize + ",unknownElements=" + unknownElements + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PriorityQueueing)) {
            return false;
        } else {
            PriorityQueueing pq = (PriorityQueueing) o;
            // The type is not compared, since every PriorityQueueing has Type.PRIORITY.
            return Objects.equals(priorityLevel, pq.priorityLevel) && Objects.equals(rate, pq.rate)
                    && Objects.equals(rateUnit, pq.rateUnit) && Objects.equals(burstSize, pq.burstSize)
                    && Objects.equals(unknownElements, pq.unknownElements);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(priorityLevel) ^ Objects.hashCode(rate) ^ Objects.hashCode(rateUnit)
                ^ Objects.hashCode(burstSize) ^ Objects.hashCode(unknownElements);
    }

    /**
     * Unit of the rate, with a display label exposed through Labeled.getDisplayName.
     */
    public enum RateUnit implements Serializable, Labeled {

        PERCENT("Percent"), KBPS("Kbps");

        private String displayName;

        RateUnit(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }
    }
}
