/*
 * Immutable value holding the priority chosen for a report execution; the no-argument constructor
 * picks P1, and a null priority is passed to the null check and not stored.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportExecutionEstimate {
    private final ReportExecutionPriority priority;

    public ReportExecutionEstimate() {
        this(ReportExecutionPriority.P1);
    }

    public ReportExecutionEstimate(ReportExecutionPriority priority) {
        ValidationUtils.checkNull(priority);
        this.priority = priority;
    }

    public ReportExecutionPriority getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing depend on the priority alone, so two estimates with the same
        // priority are interchangeable.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportExecutionEstimate that = (ReportExecutionEstimate) o;
        return priority == that.priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(priority);
    }

    @Override
    public String toString() {
        return "ReportExecutionEstimate{" +
               "priority=" + priority +
               '}';
    }
}
