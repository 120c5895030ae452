/*
 * Lifecycle states recorded for a report execution in the queue.
 */
package com.melritix.lanet.server.core.reporting;

public enum ReportExecutionQueueState {
	QUEUED,
	RUNNING,
	CANCELLING,
	CANCELLED,
	COMPLETED,
	FAILED,
	UNKNOWN,
	TIMEOUT
}
