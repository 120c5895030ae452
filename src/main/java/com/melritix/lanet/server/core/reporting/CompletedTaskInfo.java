/*
 * Immutable value that pairs a report execution's id with the queue state it ended in. Serializing
 * an instance also serializes both fields, so their types must be serializable at runtime.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class CompletedTaskInfo implements Serializable {
    private final ReportExecutionId id;
    private final ReportExecutionQueueState finalState;

    public CompletedTaskInfo(final ReportExecutionId id, final ReportExecutionQueueState finalState) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(finalState);

        this.id = id;
        this.finalState = finalState;
    }

    public ReportExecutionId getId() {
        return id;
    }

    public ReportExecutionQueueState getFinalState() {
        return finalState;
    }

    /**
     * Equality and hashCode both use id and finalState, so two records for the same execution with
     * different end states are distinct, for example as set elements.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompletedTaskInfo that = (CompletedTaskInfo) o;
        // finalState is compared by identity, which agrees with equals only where each state value
        // has a single instance, as enum constants do.
        return Objects.equals(id, that.id) && finalState == that.finalState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, finalState);
    }

    @Override
    public String toString() {
        return "CompletedTaskInfo{" +
                "id=" + id +
                ", finalState=" + finalState +
                '}';
    }
}
