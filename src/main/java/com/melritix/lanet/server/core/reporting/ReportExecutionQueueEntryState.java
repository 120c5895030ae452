/*
 * Immutable snapshot of one queued report: its queue name, priority, entry, current state, when
 * that state was last updated, and the list of states it has gone through with their times. The
 * static factory builds it from a statistics tracker, taking the queue name from the tracker's
 * priority.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.Pair;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.time.Instant;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportExecutionQueueEntryState {
	private final String queueName;
	private final ReportExecutionPriority priority;
	private final ReportExecutionQueueEntry<?, ?> entry;
	private final ReportExecutionQueueState queueState;
	private final Instant time;
	private final ImmutableList<Pair<ReportExecutionQueueState, Instant>> states;

	public ReportExecutionQueueEntryState(final String queueName, final ReportExecutionPriority priority, final ReportExecutionQueueEntry<?, ?> entry,
			final ReportExecutionQueueState state, final Instant lastUpdatedTime, final List<Pair<ReportExecutionQueueState, Instant>> states) {
		checkNull(queueName);
		checkNull(priority);
		checkNull(entry);
		checkNull(state);
		checkNull(lastUpdatedTime);
		checkNull(states);

		this.queueName = queueName;
		this.priority = priority;
		this.entry = entry;
		this.queueState = state;
		this.time = lastUpdatedTime;
		// The state list is stored as the library's immutable list, so the snapshot's getter
		// returns an ImmutableList rather than the list the caller passed in.
		this.states = CollectionUtils.toImmutableList(states);
	}

	public static ReportExecutionQueueEntryState newInstance(ReportExecutionStatisticsTracker.QueueEntryStatusTracker tracker) {
		checkNull(tracker);

		// The queue name is not stored on the tracker; it is derived from the priority, so two
		// priorities that map to the same legacy name share it.
		return new ReportExecutionQueueEntryState(ReportExecutionUtils.obtainLegacyQueueName(tracker.getPriority()), tracker.getPriority(), tracker.getEntry(),
				tracker.getState(), tracker.getLastUpdatedTime(), tracker.getStates());
	}

	public String getQueueName() {
		return queueName;
	}

	public ReportExecutionPriority getPriority() {
		return priority;
	}

	public ReportExecutionQueueEntry<?, ?> getEntry() {
		return entry;
	}

	public ReportExecutionQueueState getQueueState() {
		return queueState;
	}

	public ImmutableList<Pair<ReportExecutionQueueState, Instant>> getStates() {
		return states;
	}

	public Instant getTime() {
		return time;
	}

	@Override
	public String toString() {
		// The list of past states is left out, so two snapshots may print the same yet hold
		// different histories.
		return "ReportExecutionQueueEntryState{" +
				"queueName='" + queueName + '\'' +
				", priority=" + priority +
				", entry=" + entry +
				", queueState=" + queueState +
				", time=" + time +
				'}';
	}
}
