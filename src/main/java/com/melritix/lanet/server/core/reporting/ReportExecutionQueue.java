package com.melritix.lanet.server.core.reporting;

import java.util.List;

/**
 * A queue keyed by report execution id. poll takes a minimum priority and returns null when
 * nothing at or above it is waiting.
 */
public interface ReportExecutionQueue {
	/**
	 * Queue the entry
	 * @param entry
	 * @return true if queued, false if not
	 */
	boolean offer(final ReportExecutionEstimatedQueueEntry entry);

	/**
	 * Poll from the queue
	 * @param priority
	 * @return the entry that was polled in this queue, or null if not
	 */
	ReportExecutionEstimatedQueueEntry poll(final ReportExecutionPriority priority);

	/**
	 * Remove the entry from this queue
	 * @param id
	 * @return the remove entry, or null if not
	 */
	ReportExecutionEstimatedQueueEntry remove(final ReportExecutionId id);

	/**
	 * Elements in this queue, in sorted order
	 * @return
	 */
	List<ReportExecutionEstimatedQueueEntry> elements();

	/**
	 * Shutdown this queue
	 */
	void shutdown();
}
