/*
 * Describes fair queueing settings: a nullable queue count, a nullable queue depth, and a list of
 * unknown elements held by the parent. setNumQueues and setQueueDepth return this when unchanged
 * and otherwise rebuild with the three-argument constructor. setUnknownElements and
 * addUnknownElement go through replaceUnknownElements, which copies the other two fields. equals
 * and hashCode use all three values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class FairQueueing extends Queueing {
    private final Integer numQueues;
    private final QueueLimit queueDepth;

    /**
     * This constructor leaves unknownElements to the parent's one-argument constructor.
     */
    public FairQueueing(Integer numQueues, QueueLimit queueDepth) {
        super(Queueing.Type.FAIR);
        this.numQueues = numQueues;
        this.queueDepth = queueDepth;
    }

    public FairQueueing(Integer numQueues, QueueLimit queueDepth, List<String> unknownElements) {
        super(Queueing.Type.FAIR, unknownElements);
        this.numQueues = numQueues;
        this.queueDepth = queueDepth;
    }

    public Integer getNumQueues() {
        return numQueues;
    }

    public FairQueueing setNumQueues(Integer numQueues) {
        if (Objects.equals(this.numQueues, numQueues)) {
            return this;
        } else {
            // The current unknown elements are passed on, so changing the queue count keeps them.
            return new FairQueueing(numQueues, this.queueDepth, this.unknownElements);
        }
    }

    public QueueLimit getQueueDepth() {
        return queueDepth;
    }

    public FairQueueing setQueueDepth(QueueLimit queueDepth) {
        if (Objects.equals(this.queueDepth, queueDepth)) {
            return this;
        } else {
            return new FairQueueing(this.numQueues, queueDepth, this.unknownElements);
        }
    }

    @Override
    protected FairQueueing replaceUnknownElements(List<String> unknownElements) {
        return new FairQueueing(this.numQueues, this.queueDepth, unknownElements);
    }

    @Override
    public FairQueueing setUnknownElements(List<String> unknownElements) {
        // The check uses the stored list's equals, so an equal list returns this without building
        // a copy.
        if (this.unknownElements.equals(unknownElements)) {
            return this;
        } else {
            return this.replaceUnknownElements(unknownElements);
        }
    }

    @Override
    public FairQueueing addUnknownElement(String unknownElement) {
        if (unknownElement == null) {
            throw new IllegalArgumentException("unknownElement is null");
        }
        List<String> unknownElements = CollectionUtils.immutableAdd(this.unknownElements, unknownElement);
        return this.replaceUnknownElements(unknownElements);
    }

    @Override
    public String toString() {
        return "FairQueueing[numQueues=" + numQueues + ",queueDepth=" + queueDepth + ",unknownElements=" + unknownElements + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FairQueueing)) {
            return false;
        }
        FairQueueing fq = (FairQueueing) o;
        return Objects.equals(numQueues, fq.numQueues) && Objects.equals(queueDepth, fq.queueDepth) && Objects.equals(unknownElements, fq.unknownElements);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode maps each null field to 0, so a FairQueueing with all fields null
        // hashes to 0.
        return Objects.hashCode(numQueues) ^ Objects.hashCode(queueDepth) ^ Objects.hashCode(unknownElements);
    }
}
