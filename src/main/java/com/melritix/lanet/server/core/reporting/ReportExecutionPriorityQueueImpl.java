/*
 * Priority queue made of one FIFO bucket per priority, kept in a tree map ordered highest priority
 * first, plus a hash index by execution id for duplicate checks and removal by id. Every operation
 * keeps the two structures matched: each id in the index is in exactly one bucket, and empty
 * buckets are dropped so the map's first entry is always a live, highest-priority bucket. The
 * class is marked not thread-safe, so callers must serialise access.
 */
package com.melritix.lanet.server.core.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FIFO queue with prioritization.
 */
@NotThreadSafe
public class ReportExecutionPriorityQueueImpl implements ReportExecutionQueue {
	private static final Logger LOGGER = LogManager.getLogger();

	// Map with prioritized queues iterated with higher priority monitored first
	private final TreeMap<ReportExecutionPriority, Queue<ReportExecutionEstimatedQueueEntry>> prioritizedQueues = new TreeMap<>(Comparator.reverseOrder());

	// Indexed items in this queue for faster lookup
	private final Map<ReportExecutionId, ReportExecutionEstimatedQueueEntry> indexedEntries = new HashMap<>();

	@Override
	public boolean offer(ReportExecutionEstimatedQueueEntry entry) {
		checkNull(entry);

		final ReportExecutionId reportExecutionId = entry.getEntry()
				.getReportExecutionId();
		// A second offer with an id that is already queued is refused, and the first entry keeps
		// its place.
		if (indexedEntries.containsKey(reportExecutionId)) {
			return false;
		}

		final ReportExecutionEstimate estimate = entry.getEstimate();
		// Entries of equal priority are appended to the bucket's tail, which gives FIFO order
		// within a priority.
		prioritizedQueues.computeIfAbsent(estimate.getPriority(), priority -> new LinkedList<>())
				.add(entry);

		indexedEntries.put(reportExecutionId, entry);

		return true;
	}

	/**
	 * FIFO poll of this queue
	 *
	 * @param priority
	 * @return the element in this queue with at the specified priority value or greater, or null if no such entry exists
	 */
	@Override
	public ReportExecutionEstimatedQueueEntry poll(ReportExecutionPriority priority) {
		checkNull(priority);

		final Map.Entry<ReportExecutionPriority, Queue<ReportExecutionEstimatedQueueEntry>> mapEntry = prioritizedQueues.firstEntry();
		// Only the highest-priority bucket is checked: if it is P4 and P3 is asked for, P4 ranks
		// below P3 and null is returned, though P4 work is waiting.
		if (mapEntry == null || mapEntry.getKey()
				.compareTo(priority) < 0) {
			return null;
		}

		final Queue<ReportExecutionEstimatedQueueEntry> queueForPriority = mapEntry.getValue();
		final ReportExecutionEstimatedQueueEntry poppedEntry = queueForPriority.poll();

		// An empty bucket is removed so that firstEntry never returns one and polls stay correct.
		if (queueForPriority.isEmpty()) {
			prioritizedQueues.remove(mapEntry.getKey());
		}

		if (poppedEntry != null) {
			final ReportExecutionEstimatedQueueEntry indexedEntry = indexedEntries.remove(poppedEntry.getEntry()
					.getReportExecutionId());

			// Compared by identity because the index must hold the very object that was popped,
			// and a mismatch is only logged, never thrown.
			if (indexedEntry != poppedEntry) {
				LOGGER.error("Data structures are not in sync, detected an popped entry of {} vs indexed entry of {}", poppedEntry, indexedEntry);
			}
		}

		return poppedEntry;
	}

	@Override
	public ReportExecutionEstimatedQueueEntry remove(final ReportExecutionId id) {
		checkNull(id);

		// Looks up by id in the index first, then uses the entry's estimated priority to find its
		// bucket instead of scanning them all.
		final ReportExecutionEstimatedQueueEntry removedEntry = indexedEntries.remove(id);
		if (removedEntry != null) {
			final ReportExecutionPriority priority = removedEntry.getEstimate()
					.getPriority();
			final Queue<ReportExecutionEstimatedQueueEntry> queueEntries = prioritizedQueues.get(priority);
			// If the bucket or the entry is missing the error is logged, but the entry has already
			// left the index and is still returned.
			if (queueEntries == null || !queueEntries.remove(removedEntry)) {
				LOGGER.error("Unable to find entry to be removed for {}, with found entry {}", id, removedEntry);
			} else if (queueEntries.isEmpty()) {
				prioritizedQueues.remove(priority);
			}
		}

		return removedEntry;
	}

	@Override
	public List<ReportExecutionEstimatedQueueEntry> elements() {
		// The result is a new list, highest priority first and FIFO within each priority, so
		// changing it does not touch the queue.
		return prioritizedQueues.values()
				.stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	@Override
	public void shutdown() {
		// Both structures are cleared together so the index never outlives its buckets.
		prioritizedQueues.clear();
		indexedEntries.clear();
	}
}
