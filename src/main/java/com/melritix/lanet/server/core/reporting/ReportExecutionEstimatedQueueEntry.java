/*
 * Pairs a queued report entry with the estimate chosen for it. Both are passed through a null
 * check and fixed at construction.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;

/**
 * The coordinator reads the estimate's priority from this pair for logging, events and dispatch.
 */
public class ReportExecutionEstimatedQueueEntry {
    private final ReportExecutionQueueEntry<?, ?> entry;
    private final ReportExecutionEstimate estimate;

    public ReportExecutionEstimatedQueueEntry(ReportExecutionQueueEntry<?, ?> entry, ReportExecutionEstimate estimate) {
        ValidationUtils.checkNull(entry);
        ValidationUtils.checkNull(estimate);

        this.entry = entry;
        this.estimate = estimate;
    }

    public ReportExecutionQueueEntry<?, ?> getEntry() {return entry;}

    public ReportExecutionEstimate getEstimate() {return estimate;}

    @Override
    public String toString() {
        return "ReportExecutionEstimatedQueueEntry{" +
               "entry=" + entry +
               ", estimate=" + estimate +
               '}';
    }
}
