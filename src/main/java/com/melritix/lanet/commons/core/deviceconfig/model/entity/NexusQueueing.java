/*
 * Queueing variant of type NEXUS with a rate, a rate unit, a queue-depth limit and a priority
 * level, each nullable and unchecked. Each setter returns this when Objects.equals finds the value
 * unchanged and otherwise a new instance with that one field replaced. The class is not final, so
 * subclasses pass the instanceof test in equals.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.List;
import java.util.Objects;

public class NexusQueueing extends Queueing {
    private final Long rate;
    private final ClassBasedQueueing.RateUnit rateUnit;
    private final QueueLimit queueDepth;
    private final Integer priorityLevel;

    /**
     * No argument is validated, so any mix of null values is accepted; only the type is fixed, as
     * NEXUS.
     */
    public NexusQueueing(Long rate, ClassBasedQueueing.RateUnit rateUnit, QueueLimit queueDepth, Integer priorityLevel) {
        super(Queueing.Type.NEXUS);
        this.rate = rate;
        this.rateUnit = rateUnit;
        this.queueDepth = queueDepth;
        this.priorityLevel = priorityLevel;
    }

    public Long getRate() {
        return this.rate;
    }

    public NexusQueueing setRate(Long rate) {
        return Objects.equals(this.rate, rate) ? this : new NexusQueueing(rate, this.rateUnit, this.queueDepth, this.priorityLevel);
    }

    public ClassBasedQueueing.RateUnit getRateUnit() {
        return this.rateUnit;
    }

    /**
     * Each setter returns this when Objects.equals finds the value unchanged, so a null
     * argument matches a null field.
     */
    public NexusQueueing setRateUnit(ClassBasedQueueing.RateUnit rateUnit) {
        return Objects.equals(this.rateUnit, rateUnit) ? this : new NexusQueueing(this.rate, rateUnit, this.queueDepth, this.priorityLevel);
    }

    public QueueLimit getQueueDepth() {
        return this.queueDepth;
    }

    public NexusQueueing setQueueDepth(QueueLimit queueDepth) {
        return Objects.equals(this.queueDepth, queueDepth) ? this : new NexusQueueing(this.rate, this.rateUnit, queueDepth, this.priorityLevel);
    }

    public Integer getPriorityLevel() {
        return this.priorityLevel;
    }

    public NexusQueueing setPriorityLevel(Integer priorityLevel) {
        return Objects.equals(this.priorityLevel, priorityLevel) ? this : new NexusQueueing(this.rate, this.rateUnit, this.queueDepth, priorityLevel);
    }

    /**
     * Ignores the list and returns this, since none of the four fields is replaced by unknown
     * elements.
     */
    protected Queueing replaceUnknownElements(List<String> unknownElements) {
        return this;
    }

    public String toString() {
        return "NexusQueueing=[rate=" + this.rate + ",rateUnit=" + this.rateUnit + ",queueDepth=" + this.queueDepth + ",priorityLevel=" + this.priorityLevel + "]";
    }

    /**
     * There is no this == o shortcut, so self-comparison goes through the field checks. rateUnit
     * is compared by reference, while the other three use Objects.equals.
     */
    public boolean equals(Object o) {
        if (!(o instanceof NexusQueueing)) {
            return false;
        } else {
            NexusQueueing queueing = (NexusQueueing)o;
            return Objects.equals(this.rate, queueing.rate) && this.rateUnit == queueing.rateUnit && Objects.equals(this.queueDepth, queueing.queueDepth) && Objects.equals(this.priorityLevel, queueing.priorityLevel);
        }
    }

    public int hashCode() {
        // Objects.hash over the four fields that equals compares; the result depends on their
        // order, and null values are allowed.
        return Objects.hash(new Object[]{this.rate, this.rateUnit, this.queueDepth, this.priorityLevel});
    }
}
