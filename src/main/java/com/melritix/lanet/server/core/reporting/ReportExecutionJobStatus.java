package com.melritix.lanet.server.core.reporting;

/**
 * Serves as the status of a job in the {@link ReportExecutionManager}
 */
public class ReportExecutionJobStatus {
}
