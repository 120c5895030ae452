/*
 * Receives a queue entry event; registered through the manager's addQueueListener.
 */
package com.melritix.lanet.server.core.reporting;

public interface ReportExecutionQueueListener {
	void queueEvent(ReportExecutionQueueEntryEvent event);
}
