/*
 * Keeps a per-report history of queue states while reports are queued, running or cancelling, and
 * logs summaries from a background timer. Callers report each state change through
 * updateEntryStatistics. Non-terminal states create or update a QueueEntryStatusTracker in a map
 * keyed by execution id, and terminal states remove it and log how long it spent in each state.
 * Reads hand out copies made under one lock, so the timer task works on a sorted snapshot while
 * updates go on. The timer keeps running until close() cancels it.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks the state history of report queue entries and periodically logs slot occupancy
 * and long running reports.
 */
@ThreadSafe
public class ReportExecutionStatisticsTracker {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * All priority values in reverse of their natural order. This fixes the order of the
   * per-priority lines in the occupancy log and sizes the maps built there.
   */
  private static final ImmutableList<ReportExecutionPriority> PRIORITIES;
  private static final Duration TIMER_PERIOD = Duration.ofMinutes(1);
  /**
   * A running or cancelling entry counts as long running once its last state change is older than
   * this, not once the entry has existed this long.
   */
  private static final Duration LONG_LIVED_RUNNING_REPORT_DURATION = Duration.ofMinutes(5);

  /**
   * Holds only entries in a non-terminal state, because an entry is removed as soon as a terminal
   * state is reported.
   */
  private final Map<ReportExecutionId, QueueEntryStatusTracker> queueReportEntries;
  /**
   * Guards each lookup-then-change on the map and on the trackers it holds, so a state change and
   * a snapshot never interleave.
   */
  private final Object lock;
  private final Timer timer;

  static {
    PRIORITIES = Stream.of(ReportExecutionPriority.values()).sorted(Comparator.reverseOrder()).collect(ImmutableCollectors.toImmutableList());
  }

  public ReportExecutionStatisticsTracker() {
    // Uses the executor's default slot set to learn how many slots each priority has for the
    // occupancy log.
    this(new ReportExecutionExecutorResources(ReportExecutionExecutorImpl.DEFAULT_AVAILABLE_SLOTS));
  }

  public ReportExecutionStatisticsTracker(ReportExecutionExecutorResources availableResources) {
    this.queueReportEntries = new ConcurrentHashMap<>();
    this.lock = new Object();

    ValidationUtils.checkNull(availableResources);

    // Each instance starts its own timer thread, stopped by close(). The first log comes one minute
    // after construction and then every minute. The task counts allocated slots once, here, and
    // never refreshes them.
    this.timer = new Timer(true);
    // Passing true above makes the timer a daemon thread, so it does not keep the JVM alive at
    // exit.
    LoggingTimerTask timerTask = new LoggingTimerTask(availableResources);
    timer.scheduleAtFixedRate(timerTask, TIMER_PERIOD.toMillis(), TIMER_PERIOD.toMillis());
  }

  public void close() {
    timer.cancel();
  }

  public QueueEntryStatusTracker updateEntryStatistics(ReportExecutionQueueEntry<?, ?> entry, ReportExecutionPriority priority,
      ReportExecutionQueueState state) {
    ValidationUtils.checkNull(entry);
    ValidationUtils.checkNull(priority);
    ValidationUtils.checkNull(state);

    // Lookup, creation and update must happen as one step. Otherwise two updates for a new id
    // could each create a tracker, and one history would be lost.
    synchronized (lock) {
      ReportExecutionId reportExecutionId = entry.getReportExecutionId();

      QueueEntryStatusTracker tracker;

      switch (state) {
        case CANCELLED:
        case COMPLETED:
        case FAILED:
        case TIMEOUT: {
          // A terminal state ends tracking: the tracker is removed and logged, and the caller gets
          // a copy that includes the final state. The result is null if the id was never tracked
          // or had already finished.
          QueueEntryStatusTracker finishedTracker = stopTracking(reportExecutionId, state);
          return (finishedTracker != null)
              ? finishedTracker.copy()
              : null;
        }
        case QUEUED:
        case RUNNING:
        case CANCELLING: {
          // The entry and priority arguments are used only when the id is first seen. Later
          // updates just append the new state and keep the original priority.
          QueueEntryStatusTracker queueEntryStatusTracker = queueReportEntries.get(reportExecutionId);
          if (queueEntryStatusTracker == null) {
            queueEntryStatusTracker = new QueueEntryStatusTracker(entry, priority, state);
            queueReportEntries.put(reportExecutionId, queueEntryStatusTracker);
          }
          else {
            queueEntryStatusTracker.setState(state);
          }

          // Returns a copy so callers cannot append to the history held in the map.
          tracker = queueEntryStatusTracker.copy();
          break;
        }
        default:
          // Any state value not listed above is refused with an exception rather than ignored.
          throw new RuntimeException("State " + state.toString() + " is not handled for queue status updating");
      }

      return tracker;
    }
  }

  public List<QueueEntryStatusTracker> getAllOrderedEntries() {
    synchronized (lock) {
      // Each tracker is copied and then sorted by initial time, oldest first, so the timer gets a
      // stable list while updates continue.
      List<QueueEntryStatusTracker> list = queueReportEntries.values()
          .stream()
          .map(QueueEntryStatusTracker::copy)
          .sorted(Comparator.comparing(QueueEntryStatusTracker::getInitialTime))
          .collect(Collectors.toList());
      return list;
    }
  }

  private QueueEntryStatusTracker stopTracking(ReportExecutionId reportExecutionId, ReportExecutionQueueState state) {
    ValidationUtils.checkNull(reportExecutionId);
    ValidationUtils.checkNull(state);

    // Re-entering the lock already held by updateEntryStatistics is allowed, because Java monitors
    // can be re-acquired by the thread that holds them.
    synchronized (lock) {
      QueueEntryStatusTracker removedStatusTracker = queueReportEntries.remove(reportExecutionId);
      if (removedStatusTracker != null) {
        // Recording the terminal state before logging makes it the last history pair. Since the
        // log uses lastUpdatedTime as the current time, the final state shows 0 millis. For
        // example, QUEUED at t, RUNNING at t+200 ms and COMPLETED at t+1200 ms log QUEUED: 200,
        // RUNNING: 1000, COMPLETED: 0.
        removedStatusTracker.setState(state);
        LOGGER.info(createLogMessage(removedStatusTracker, removedStatusTracker.getLastUpdatedTime()));
        return removedStatusTracker;
      }
      else {
        LOGGER.warn("{} was not being tracked when it hit state {}", reportExecutionId, state);
        return null;
      }
    }
  }

  /**
   * Builds one line of fields separated by "; ". State durations are measured up to currentTime
   * and listed in the order the states were first entered.
   */
  private static String createLogMessage(QueueEntryStatusTracker statusTracker, Instant currentTime) {
    ValidationUtils.checkNull(statusTracker);
    ValidationUtils.checkNull(currentTime);

    Map<ReportExecutionQueueState, Long> stateDurations = createStateDurationMap(statusTracker, currentTime);

    ReportExecutionQueueEntry<?, ?> entry = statusTracker.getEntry();
    ReportExecutionSpec<?> reportExecutionSpec = entry.getReportExecutionSpec();
    String name = ReportExecutionUtils.extractName(entry);

    String username = entry.getLiveActionUser().getUsername();

    String stateDurationString = stateDurations.entrySet().stream()
        .map(pair -> pair.getKey().toString() + ": " + pair.getValue() + " millis")
        .collect(Collectors.joining(", "));
    String logMessage = "Queue Entry Statistics: " + String.join("; ",
        "Id: " + entry.getReportExecutionId().getIdentifierString(),
        "Name: " + name,
        "Spec Type: " + reportExecutionSpec.getClass().getSimpleName(),
        "Classification: " + ((entry.getClassification() == null) ? "N/A" : entry.getClassification()),
        "User: " + username,
        "Queue: " + ReportExecutionUtils.obtainLegacyQueueName(statusTracker.getPriority()),
        "Priority: " + statusTracker.getPriority(),
        "State Durations: " + stateDurationString);
    return logMessage;
  }

  private static LinkedHashMap<ReportExecutionQueueState, Long> createStateDurationMap(QueueEntryStatusTracker statusTracker, Instant currentTime) {
    ValidationUtils.checkNull(statusTracker);
    ValidationUtils.checkNull(currentTime);

    return ReportExecutionStatisticsUtils.createStateDurationMap(statusTracker.getStates(), currentTime);
  }

  public static class QueueEntryStatusTracker {
    private final ReportExecutionQueueEntry<?, ?> entry;
    private final ReportExecutionPriority priority;

    /**
     * This can never be nulled by the QueueEntryStatusTracker class.
     */
    private final Instant initialTime;
  /**
   * Append-only history of (state, time) pairs, starting with the state given at creation.
   * Copy-on-write lets one thread iterate over it while another appends.
   */
  private final List<com.melritix.commons.collection.tuple.Pair<ReportExecutionQueueState, Instant>> states;
    /**
     * Volatile so that the state and timestamp written by setState are seen by threads that read
     * them without the lock.
     */
    private volatile ReportExecutionQueueState state;
    private volatile Instant lastUpdatedTime;

    private QueueEntryStatusTracker(ReportExecutionQueueEntry<?, ?> entry, ReportExecutionPriority priority, ReportExecutionQueueState state) {
      this.states = new CopyOnWriteArrayList<>();

      ValidationUtils.checkNull(entry);
      ValidationUtils.checkNull(priority);
      ValidationUtils.checkNull(state);

      this.entry = entry;
      this.priority = priority;
      this.initialTime = Instant.now();

      this.state = state;
      this.lastUpdatedTime = this.initialTime;
      this.states.add(new ImmutablePair<>(state, this.lastUpdatedTime));
    }

    /**
     * The copy shares the entry reference but gets its own history list, so later changes to
     * either tracker do not reach the other.
     */
    private QueueEntryStatusTracker(QueueEntryStatusTracker existingTracker) {
      this.states = new CopyOnWriteArrayList<>();

      ValidationUtils.checkNull(existingTracker);

      this.entry = existingTracker.entry;
      this.priority = existingTracker.priority;
      this.initialTime = existingTracker.initialTime;

      this.state = existingTracker.state;
      this.lastUpdatedTime = existingTracker.lastUpdatedTime;
      this.states.addAll(existingTracker.states);
    }

    public QueueEntryStatusTracker copy() {
      return new QueueEntryStatusTracker(this);
    }

    public ReportExecutionQueueEntry<?, ?> getEntry() {
      return entry;
    }

    public ReportExecutionPriority getPriority() {
      return priority;
    }

    public ReportExecutionQueueState getState() {
      return state;
    }

    /**
     * Each call appends a pair and moves lastUpdatedTime forward, even when the state has not
     * changed.
     */
    public void setState(ReportExecutionQueueState state) {
      ValidationUtils.checkNull(state);

      this.state = state;
      lastUpdatedTime = Instant.now();
      states.add(new ImmutablePair<>(state, lastUpdatedTime));
    }

    public Instant getInitialTime() {
      return initialTime;
    }

    public Instant getLastUpdatedTime() {
      return lastUpdatedTime;
    }

    /**
     * Returns this tracker's own list rather than a copy.
     */
    public List<com.melritix.commons.collection.tuple.Pair<ReportExecutionQueueState, Instant>> getStates() {
      return states;
    }
  }

  /**
   * An inner class, so run() can take snapshots through the enclosing tracker's
   * getAllOrderedEntries.
   */
  private class LoggingTimerTask extends TimerTask {
    /**
     * Slot count per priority, taken once at construction. A priority with no slots has no key
     * here and is read as 0 below.
     */
    private final ImmutableMap<ReportExecutionPriority, Long> allocatedSlots;
    /**
     * Only the timer thread touches this counter, because a Timer runs its tasks one at a time.
     */
    private int executionInstance;

    private LoggingTimerTask(ReportExecutionExecutorResources availableResources) {
      ValidationUtils.checkNull(availableResources);

      Map<ReportExecutionPriority, Long> allocatedSlots = new HashMap<>(PRIORITIES.size());
      for (ReportExecutionSlot availableSlot : availableResources.getAvailableSlots()) {
        ReportExecutionPriority priority = availableSlot.getPriority();
        allocatedSlots.compute(priority, (foundPriority, count) -> (count == null) ? 1L : count + 1L);
      }

      this.allocatedSlots = CollectionUtils.toImmutableMap(allocatedSlots);
    }

    @Override
    public void run() {
      // Cycles through 1, 2, 3, 4, 0. The long-running check fires on 0, which is the fifth run
      // and every fifth run after it, so every five minutes with the one-minute period.
      executionInstance = (executionInstance + 1) % 5;

      List<QueueEntryStatusTracker> trackerSnapshot = getAllOrderedEntries();

      // Long running reports are only reported on every fifth run
      if (executionInstance == 0) {
        Instant currentTime = Instant.now();
        Instant comparisonTime = currentTime.minus(LONG_LIVED_RUNNING_REPORT_DURATION);

        // An entry whose last state change was six minutes ago is reported here. One whose last
        // change was four minutes ago waits for a later check.
        List<QueueEntryStatusTracker> longRunningTrackers = trackerSnapshot.stream()
            .filter(entry -> ReportExecutionQueueState.RUNNING.equals(entry.getState()) || ReportExecutionQueueState.CANCELLING.equals(entry.getState()))
            .filter(entry -> entry.getLastUpdatedTime().isBefore(comparisonTime))
            .collect(Collectors.toList());

        longRunningTrackers.forEach(longRunningTracker -> {
          String logMessage = createLogMessage(longRunningTracker, currentTime);
          LOGGER.warn("Long Running " + logMessage);
        });
      }

      Map<ReportExecutionPriority, List<QueueEntryStatusTracker>> waitingMap = new HashMap<>(PRIORITIES.size());
      Map<ReportExecutionPriority, List<QueueEntryStatusTracker>> occupyingMap = new HashMap<>(PRIORITIES.size());

      // Snapshot entries are only QUEUED, RUNNING or CANCELLING, so every entry that is not QUEUED
      // counts as occupying a slot, including one that is being cancelled.
      for (QueueEntryStatusTracker tracker : trackerSnapshot) {
        if (tracker.getState().equals(ReportExecutionQueueState.QUEUED)) {
          waitingMap.computeIfAbsent(tracker.getPriority(), priority -> new ArrayList<>()).add(tracker);
        }
        else {
          occupyingMap.computeIfAbsent(tracker.getPriority(), priority -> new ArrayList<>()).add(tracker);
        }
      }

      long totalWaiting = waitingMap.values().stream().mapToLong(Collection::size).sum();
      long totalOccupying = occupyingMap.values().stream().mapToLong(Collection::size).sum();
      // Each count is narrowed to int before summing, then widened back to long.
      long totalSlots = allocatedSlots.values()
          .stream()
          .mapToInt(Long::intValue)
          .sum();

      List<String> slotDescriptions = new ArrayList<>(PRIORITIES.size());
      // Every priority gets a line, even one with no slots and no entries. For example, two
      // allocated slots with one running entry and one queued entry at that priority give
      // "Occupancy: 1/2, Waiting: 1".
      for (ReportExecutionPriority priority : PRIORITIES) {
        long occupying = occupyingMap.getOrDefault(priority, Collections.emptyList()).size();
        long waiting = waitingMap.getOrDefault(priority, Collections.emptyList()).size();
        long allocatedSlotCount = allocatedSlots.getOrDefault(priority, 0L);

        slotDescriptions.add(String.format("Priority: %s, Occupancy: %d/%d, Waiting: %d",
            priority, occupying, allocatedSlotCount, waiting));
      }

      LOGGER.info("Current Overall Occupancy: {}/{}, Waiting: {}, Slots: [{}]",
          totalOccupying, totalSlots, totalWaiting, String.join("; ", slotDescriptions));
    }
  }
}
