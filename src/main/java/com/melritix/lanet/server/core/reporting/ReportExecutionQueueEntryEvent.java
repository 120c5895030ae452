/*
 * Event delivered to queue listeners, wrapping one entry state snapshot and exposing its queue
 * name.
 */
package com.melritix.lanet.server.core.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import net.jcip.annotations.Immutable;

@Immutable
public class ReportExecutionQueueEntryEvent {
	private final ReportExecutionQueueEntryState entry;

	public ReportExecutionQueueEntryEvent(final ReportExecutionQueueEntryState entry) {
		checkNull(entry);

		this.entry = entry;
	}

	public String getQueueName() {
		return entry.getQueueName();
	}

	public ReportExecutionQueueEntryState getEntryState() {
		return entry;
	}

	@Override
	public String toString() {
		return "ReportExecutionQueueEntryEvent [entry=" + entry + "]";
	}
}
