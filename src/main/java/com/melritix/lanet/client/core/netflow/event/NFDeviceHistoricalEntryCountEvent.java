/*
 * Reports how many entries a device's historical query produced. It also carries the requested
 * date, the requested time window and the time span the returned data actually covers. No argument
 * is validated, and the source is wrapped in a BasicPublishedEvent.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFDeviceHistoricalEntryCountEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final long requestedDate;

	/**
	 * The time argument of -1 here means default date selected.
	 */
	private final long requestedStartTime;

	/**
	 * The time argument of -1 here means default date selected.
	 */
	private final long requestedEndTime;

	private final long actualStartTimeOfData;

	private final long actualEndTimeOfData;

	private final long entries;

	/**
	 * Parameter order differs from field order: entries comes before the two actual-data times, so
	 * callers pass (source, date, start, end, entries, actualStart, actualEnd).
	 */
	public NFDeviceHistoricalEntryCountEvent(final Object source, final long requestedDate, final long startTime,
			final long endTime, final long entries, final long actualStartTimeOfData, final long actualEndTimeOfData) {
		this.event = new BasicPublishedEvent(source);
		this.requestedDate = requestedDate;
		this.requestedStartTime = startTime;
		this.requestedEndTime = endTime;
		this.actualStartTimeOfData = actualStartTimeOfData;
		this.actualEndTimeOfData = actualEndTimeOfData;
		this.entries = entries;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

	public long getEntries() {
		return this.entries;
	}

	public long getRequestedDate() {
		return this.requestedDate;
	}

	public long getRequestedStartTime() {
		return this.requestedStartTime;
	}

	public long getRequestedEndTime() {
		return this.requestedEndTime;
	}

	public long getActualStartTimeOfData() {
		return this.actualStartTimeOfData;
	}

	public long getActualEndTimeOfData() {
		return this.actualEndTimeOfData;
	}

	/**
	 * True only when both requested times are -1. A window with one open side, such as start -1
	 * and end 5000, counts as not default.
	 */
	public boolean isDefaultDate() {
		if ((this.requestedStartTime == -1) && (this.requestedEndTime == -1)) {
			return true;
		}

		return false;
	}
}
