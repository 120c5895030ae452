/*
 * Holds an analytics report task's UUID and state as one immutable, serializable value. Both
 * fields are passed to ValidationUtils.checkNull in the constructor. Both fields take part in
 * equals and hashCode, so the value identifies a task in a particular state rather than the task
 * alone.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A report task of the analytics platform: its id and the state it was in when read.
 */
@Immutable
public final class AnalyticsReportTask implements Serializable {

    private final UUID id;
    private final AnalyticsReportTaskState state;

    public AnalyticsReportTask(UUID id, AnalyticsReportTaskState state) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(state);
        this.id = id;
        this.state = state;
    }

    public UUID getId() {
        return id;
    }

    public AnalyticsReportTaskState getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsReportTask)) {
            return false;
        }
        AnalyticsReportTask that = (AnalyticsReportTask) o;
        // Two tasks are equal only when the id and the state both match, so one task read in two
        // different states gives two unequal values.
        return id.equals(that.id) && state == that.state;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal tasks get equal hash codes.
        return Objects.hash(id, state);
    }

    @Override
    public String toString() {
        return "AnalyticsReportTask[id=" + id + ", state=" + state + "]";
    }
}
