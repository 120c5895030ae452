/*
 * Publishes historical performance data counts at three levels: a list per device, a list per node
 * and one system-wide count. The two lists are passed through CollectionUtils.toImmutableList at
 * construction and exposed as ImmutableList. The stored source is the publisher's simple class
 * name rather than the publisher object.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;

import java.util.List;

public class NFHistoricalPerformanceDataCountEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final ImmutableList<NFHistoricalPerformanceDataCount> deviceCounts;

	private final ImmutableList<NFHistoricalPerformanceDataCount> nodeCounts;

	private final NFHistoricalPerformanceDataCount systemCounts;

	public NFHistoricalPerformanceDataCountEvent(final Object source,
			final List<NFHistoricalPerformanceDataCount> deviceCounts,
			final List<NFHistoricalPerformanceDataCount> nodeCounts,
			final NFHistoricalPerformanceDataCount systemCounts) {
		ValidationUtils.checkNull(source);
		// Only the source and deviceCounts are checked. nodeCounts goes to toImmutableList
		// unchecked, and systemCounts may be null.
		ValidationUtils.checkNull(deviceCounts);
		// The event's source becomes a String. A publisher whose class is named ReportPoller
		// yields "ReportPoller", so an identity comparison against the publisher object does not
		// match.
		this.event = new BasicPublishedEvent(source.getClass().getSimpleName());
		this.deviceCounts = CollectionUtils.toImmutableList(deviceCounts);
		this.nodeCounts = CollectionUtils.toImmutableList(nodeCounts);
		this.systemCounts = systemCounts;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

	/**
	 * Exposes the inner BasicPublishedEvent, whose source is that class-name String.
	 */
	public BasicPublishedEvent getEvent() {
		return this.event;
	}

	public ImmutableList<NFHistoricalPerformanceDataCount> getDeviceCounts() {
		return this.deviceCounts;
	}

	public ImmutableList<NFHistoricalPerformanceDataCount> getNodeCounts() {
		return this.nodeCounts;
	}

	public NFHistoricalPerformanceDataCount getSystemCounts() {
		return this.systemCounts;
	}
}
