/*
 * Assigns an estimate to each report entry; has a shutdown hook.
 */
package com.melritix.lanet.server.core.reporting;

public interface ReportExecutionEstimator {
    ReportExecutionEstimate estimate(ReportExecutionQueueEntry<?,?> entry);

    void shutdown();
}
