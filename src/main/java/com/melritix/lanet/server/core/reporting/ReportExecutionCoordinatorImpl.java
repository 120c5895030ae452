/*
 * Coordinates report executions between a priority queue and an executor with a limited set of
 * slots. An entry enters through queue(); dispatch() then polls the queue once for each free
 * executor slot's priority and hands what it gets to the executor. The entry leaves when the
 * executor reports completion or a cancel removes it. Each state change (queued, running,
 * cancelling, cancelled, failed or the executor's final state) is recorded in a statistics tracker
 * and announced to listeners. Mutations of the queue, the executing-entries map and the tracker
 * happen under one write lock, and dispatch and completion handling run one at a time on a single
 * serial executor.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class ReportExecutionCoordinatorImpl implements ReportExecutionCoordinator {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ReportExecutionQueue queue;
    private final ReportExecutionTaskFactory taskFactory;
    private final ReportExecutionExecutor executor;

    /**
     * Runs every dispatch pass and every completion callback in turn, so they never overlap one
     * another and never run on the caller's or the executor's thread.
     */
    private final SerialExecutor entryDispatchingExecutor = new SerializingExecutor("QueueEntryDispatcher");

    /**
     * The write side guards the queue, the executing-entries map and the statistics tracker; it is
     * reentrant, which the nested calls below rely on.
     */
    private final ReentrantReadWriteLock queueExecutorLock = new ReentrantReadWriteLock();
    private final ReportExecutionExecutor.ExecutorTaskCompletedListener executorListener;

    /**
     * Holds entries the executor has accepted and not yet reported complete, keyed by id; it
     * supplies the entry for CANCELLING events and for the final-state event.
     */
    @GuardedBy("queueExecutorLock")
    private final Map<ReportExecutionId, ReportExecutionEstimatedQueueEntry> executingEntriesById = new HashMap<>();

    /**
     * Keeps the per-entry state history that elements() reports and that each listener event is
     * built from.
     */
    private final ReportExecutionStatisticsTracker statisticsTracker;

    private final EventDispatcher<ReportExecutionQueueListener> eventDispatcher = new EventDispatcher<>(ReportExecutionQueueListener.class);

    public ReportExecutionCoordinatorImpl(ReportExecutionQueue queue,
                                          ReportExecutionTaskFactory taskFactory,
                                          ReportExecutionExecutor executor) {
        ValidationUtils.checkNull(queue);
        ValidationUtils.checkNull(taskFactory);
        ValidationUtils.checkNull(executor);

        this.queue = queue;
        this.taskFactory = taskFactory;
        this.executor = executor;

        // The tracker is sized once from the executor's total resources at construction.
        this.statisticsTracker = new ReportExecutionStatisticsTracker(executor.getTotalResources());

        // Completion callbacks are re-posted to the serial executor rather than handled inline;
        // the lambda is kept in a field so shutdown() can remove the same instance.
        this.executorListener = (taskInfo, availableResources) ->
            entryDispatchingExecutor.execute(() -> taskCompleted(taskInfo, availableResources));

        this.executor.addListener(executorListener);
    }

    @Override
    public boolean queue(ReportExecutionEstimatedQueueEntry entry) {
        ValidationUtils.checkNull(entry);

        // The offer, the QUEUED record and the scheduling of dispatch happen under one lock, so a
        // concurrent cancel or dispatch never sees the entry half-registered.
        queueExecutorLock.writeLock().lock();
        try {
            boolean accepted = queue.offer(entry);

            if (accepted) {
                LOGGER.info("queued: {}, name: {}, classification: {}, user: {}, priority: {}",
                            entry.getEntry().getReportExecutionId(),
                            ReportExecutionUtils.extractName(entry.getEntry()),
                            entry.getEntry().getClassification(),
                            entry.getEntry().getLiveActionUser().getUsername(),
                            entry.getEstimate().getPriority());

                captureChangeAndSendEventAsync(entry.getEntry(), entry.getEstimate().getPriority(), ReportExecutionQueueState.QUEUED);

                // Dispatch is scheduled rather than run inline, so queue() returns without waiting
                // for task creation or submission.
                entryDispatchingExecutor.execute(this::dispatch);
            }

            return accepted;
        } finally {
            queueExecutorLock.writeLock().unlock();
        }
    }

    @Override
    public boolean cancel(ReportExecutionId reportExecutionId) {
        ValidationUtils.checkNull(reportExecutionId);

        queueExecutorLock.writeLock().lock();
        try {
            // An entry still waiting in the queue is removed and reported CANCELLED at once; only
            // when it is not queued is the executor asked.
            ReportExecutionEstimatedQueueEntry entry = queue.remove(reportExecutionId);

            if (entry != null) {
                captureChangeAndSendEventAsync(entry.getEntry(), entry.getEstimate().getPriority(), ReportExecutionQueueState.CANCELLED);
                return true;
            }

            // For a running task the entry stays in executingEntriesById until the executor's
            // completion callback removes it, so the state recorded here is CANCELLING, not
            // CANCELLED.
            boolean cancelInitiated = executor.cancel(reportExecutionId);

            if (cancelInitiated) {
                ReportExecutionEstimatedQueueEntry cancelledEntry = executingEntriesById.get(reportExecutionId);

                captureChangeAndSendEventAsync(cancelledEntry.getEntry(), cancelledEntry.getEstimate().getPriority(), ReportExecutionQueueState.CANCELLING);
            }

            return cancelInitiated;
        } finally {
            queueExecutorLock.writeLock().unlock();
        }
    }

    @Override
    public boolean cancel(LiveActionUser user, ReportExecutionId reportExecutionId) throws AuthorizationException {
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(reportExecutionId);

        queueExecutorLock.writeLock().lock();
        try {
            // Executing entries are checked first, then queued ones. Only the submitting user (by
            // equals) may cancel; anyone else gets AuthorizationException, and an unknown id
            // returns false.
            ReportExecutionEstimatedQueueEntry executingEntry = executingEntriesById.get(reportExecutionId);

            if (executingEntry != null) {
                if (executingEntry.getEntry().getLiveActionUser().equals(user)) {
                    // The nested cancel takes the write lock again, which works because the lock
                    // is reentrant for the thread already holding it.
                    return cancel(reportExecutionId);
                } else {
                    throw new AuthorizationException("User does not have permissions to cancel executing item");
                }
            }

            // Linear scan of the queue's elements for the first entry with a matching id.
            Optional<ReportExecutionEstimatedQueueEntry> foundEntry =
                queue.elements()
                     .stream()
                     .filter(entry -> entry.getEntry().getReportExecutionId().equals(reportExecutionId))
                     .findFirst();

            if (foundEntry.isPresent()) {
                if (foundEntry.get().getEntry().getLiveActionUser().equals(user)) {
                    return cancel(reportExecutionId);
                } else {
                    throw new AuthorizationException("User does not have permissions to cancel queued item");
                }
            }

            return false;
        } finally {
            queueExecutorLock.writeLock().unlock();
        }
    }

    @Override
    public List<ReportExecutionQueueEntryState> elements() {
        // The read lock lets several callers list entries at once while excluding writers that
        // update the tracker.
        queueExecutorLock.readLock().lock();
        try {
            // Order comes from the tracker; each tracked entry becomes a state snapshot, and the
            // result is an immutable list.
            return statisticsTracker.getAllOrderedEntries()
                                    .stream()
                                    .map(ReportExecutionQueueEntryState::newInstance)
                                    .collect(ImmutableCollectors.toImmutableList());
        } finally {
            queueExecutorLock.readLock().unlock();
        }
    }

    @Override
    public void addListener(ReportExecutionQueueListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeListener(ReportExecutionQueueListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    /**
     * Detaches from the executor, closes event delivery and stops the statistics log. Entries
     * still in the queue are left there.
     */
    @Override
    public void shutdown() {
        executor.removeListener(executorListener);
        eventDispatcher.close();
        statisticsTracker.close();
    }

    /**
     * Reached only through the serial executor, via the listener registered in the constructor.
     */
    private void taskCompleted(CompletedTaskInfo taskInfo, ReportExecutionExecutorResources availableResources) {
        ValidationUtils.checkNull(taskInfo);
        ValidationUtils.checkNull(availableResources);

        queueExecutorLock.writeLock().lock();
        try {
            // A missing entry is logged as an error, but dispatch still runs because the finished
            // task freed a slot.
            ReportExecutionEstimatedQueueEntry entry = executingEntriesById.remove(taskInfo.getId());

            if (entry != null) {
                captureChangeAndSendEventAsync(entry.getEntry(), entry.getEstimate().getPriority(), taskInfo.getFinalState());
            } else {
                LOGGER.error("Unable to find tracking entry for id {}", taskInfo.getId());
            }

            // Nested dispatch re-acquires the reentrant write lock, so finishing one task and
            // filling freed slots happen as one step.
            dispatch();
        } finally {
            queueExecutorLock.writeLock().unlock();
        }
    }

    private void dispatch() {
        queueExecutorLock.writeLock().lock();
        try {
            // Free slots are read at call time; a slot freed later is filled by the next dispatch
            // pass.
            ReportExecutionExecutorResources availableResources = executor.getAvailableResources();

            // One priority per free slot, sorted in reverse of the priorities' natural order; a
            // priority with two free slots appears twice and is polled twice.
            List<ReportExecutionPriority> availablePriorities =
                availableResources.getAvailableSlots()
                                  .stream()
                                  .map(ReportExecutionSlot::getPriority)
                                  .sorted(Comparator.reverseOrder())
                                  .collect(Collectors.toList());

            for (ReportExecutionPriority availablePriority : availablePriorities) {
                // A null result leaves that slot free for this pass and moves on to the next
                // priority.
                ReportExecutionEstimatedQueueEntry entry = queue.poll(availablePriority);
                if (entry != null) {
                    // Rejection is handled per entry so the remaining slots are still filled. The
                    // entry has already left the queue, so it is marked FAILED and its callback
                    // gets the error.
                    try {
                        createTaskAndExecuteAsync(entry);
                    } catch (RejectedExecutionException e) {
                        LOGGER.error("Unable to submit task for execution with id " + entry.getEntry().getReportExecutionId(), e);
                        captureChangeAndSendEventAsync(entry.getEntry(), entry.getEstimate().getPriority(), ReportExecutionQueueState.FAILED);
                        ReportExecutionQueueEntry rejectedEntry = entry.getEntry();
                        try {
                            rejectedEntry.getReportExecutionResultCallback().error(rejectedEntry.getReportExecutionId(), rejectedEntry.getReportExecutionSpec(), e);
                        } catch (RuntimeException callbackException) {
                            LOGGER.error("Callback failed for rejected task with id " + rejectedEntry.getReportExecutionId(), callbackException);
                        }
                    }
                }
            }
        } finally {
            queueExecutorLock.writeLock().unlock();
        }
    }

    /**
     * A fresh task is made for the spec's runtime class. Any RejectedExecutionException reaches
     * the caller after the tracking entry has been rolled back.
     */
    private void createTaskAndExecuteAsync(ReportExecutionEstimatedQueueEntry estimatedQueueEntry) throws RejectedExecutionException {
        ValidationUtils.checkNull(estimatedQueueEntry);

        ReportExecutionPriority priority = estimatedQueueEntry.getEstimate().getPriority();
        ReportExecutionQueueEntry<?, ?> entry = estimatedQueueEntry.getEntry();

        LiveActionUser user = entry.getLiveActionUser();
        ReportExecutionId id = entry.getReportExecutionId();
        ReportExecutionSpec spec = entry.getReportExecutionSpec();
        ReportExecutionTask task = taskFactory.makeNew(spec.getClass());
        ReportExecutionResultCallback callback = entry.getReportExecutionResultCallback();

        LOGGER.info("executing: {}, name: {}, classification: {}, user: {}, priority: {}",
                    id,
                    ReportExecutionUtils.extractName(entry),
                    entry.getClassification(),
                    user.getUsername(),
                    priority);

        try {
            // The entry is tracked before execute(), so it is present whenever the executor's
            // completion callback looks it up.
            executingEntriesById.put(id, estimatedQueueEntry);

            executor.execute(user, id, priority, spec, task, callback);

            // RUNNING is recorded only after the executor accepted the task without throwing.
            captureChangeAndSendEventAsync(entry, priority, ReportExecutionQueueState.RUNNING);
        } catch (RejectedExecutionException e) {
            // Undoing the put keeps the map limited to tasks the executor actually holds.
            executingEntriesById.remove(id);

            throw e;
        }
    }

    /**
     * The state is recorded in the tracker synchronously; only the listener notification goes
     * through the event dispatcher.
     */
    private void captureChangeAndSendEventAsync(ReportExecutionQueueEntry<?, ?> entry, ReportExecutionPriority priority, ReportExecutionQueueState state) {
        ValidationUtils.checkNull(entry);
        ValidationUtils.checkNull(priority);
        ValidationUtils.checkNull(state);

        ReportExecutionStatisticsTracker.QueueEntryStatusTracker updatedTracker = statisticsTracker.updateEntryStatistics(entry, priority, state);

        // A null tracker means no record exists for this entry, so only a warning is logged and no
        // event is sent.
        if (updatedTracker != null) {
            eventDispatcher.getDispatchingProxy().queueEvent(new ReportExecutionQueueEntryEvent(ReportExecutionQueueEntryState.newInstance(updatedTracker)));
        } else {
            LOGGER.warn("No tracking information found for {}, {}, {}", entry, priority, state);
        }
    }
}
