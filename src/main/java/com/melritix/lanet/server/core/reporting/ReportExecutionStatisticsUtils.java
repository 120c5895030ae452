/*
 * Derives durations and per-queue statistics for report queue entries. createStateDurationMap
 * turns a timestamped state history into time spent per state, and the statistics tracker's
 * logging uses it too. getStatisticsResponse uses it to build one QueueEntryDetails per entry, all
 * measured against a single current time. It then groups the details by queue name into statistics
 * for fastLane and normal.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.reporting.QueueEntryDetails;
import com.melritix.lanet.server.rest.responses.reporting.QueueStatisticsResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportExecutionStatisticsUtils {
  /**
   * Each state's duration is the gap to the next pair's timestamp, and the last state runs until
   * currentTime. For example, QUEUED at 1000 ms and RUNNING at 1300 ms with currentTime 2000 ms
   * give QUEUED 300 and RUNNING 700. A state that occurs twice keeps only its later duration, at
   * the position where it first occurred.
   */
  public static LinkedHashMap<ReportExecutionQueueState, Long> createStateDurationMap(List<com.melritix.commons.collection.tuple.Pair<ReportExecutionQueueState, Instant>> states, Instant currentTime) {
    ValidationUtils.checkNull(states);
    ValidationUtils.checkNull(currentTime);

    LinkedHashMap<ReportExecutionQueueState, Long> stateDurations = new LinkedHashMap<>();
    // This early return is needed because the code after the loop reads the last element.
    if (states.isEmpty()) {
      return stateDurations;
    }

    ReportExecutionQueueState previousState = null;
    Instant previousTime = null;

    for (com.melritix.commons.collection.tuple.Pair<ReportExecutionQueueState, Instant> stateTimePair : states) {
      ReportExecutionQueueState state = stateTimePair.getFirst();
      Instant time = stateTimePair.getSecond();

      if (previousState != null && previousTime != null) {
        long durationMillis = time.toEpochMilli() - previousTime.toEpochMilli();
        stateDurations.put(previousState, durationMillis);
      }

      previousState = state;
      previousTime = time;
    }

    com.melritix.commons.collection.tuple.Pair<ReportExecutionQueueState, Instant> lastStateTimePair = states.get(states.size() - 1);
    long durationOfMostRecentState = currentTime.toEpochMilli() - lastStateTimePair.getSecond().toEpochMilli();
    stateDurations.put(lastStateTimePair.getFirst(), durationOfMostRecentState);

    return stateDurations;
  }

  public static QueueStatisticsResponse getStatisticsResponse(List<ReportExecutionQueueEntryState> entryStates) {
    ValidationUtils.checkNull(entryStates);

    // One timestamp is taken for all entries, so their durations and the response time agree.
    Instant currentTime = Instant.now();
    List<QueueEntryDetails> queueEntryDetails = getQueuedReportDetails(entryStates, currentTime);
    List<QueueStatisticsResponse.Statistics> allStatistics = deriveStatistics(queueEntryDetails);

    return new QueueStatisticsResponse(currentTime, allStatistics);
  }

  private static List<QueueEntryDetails> getQueuedReportDetails(List<ReportExecutionQueueEntryState> entryStates, Instant currentTime) {
    ValidationUtils.checkAllNull(entryStates, currentTime);

    return entryStates
        .stream()
        .map(e -> newDetailFromEntry(e, currentTime))
        .collect(Collectors.toList());
  }

  private static QueueEntryDetails newDetailFromEntry(ReportExecutionQueueEntryState entryState, Instant currentInstant) {
    ValidationUtils.checkAllNull(entryState, currentInstant);

    ReportExecutionQueueState state = entryState.getQueueState();
    ReportExecutionQueueEntry<?, ?> entry = entryState.getEntry();
    LinkedHashMap<ReportExecutionQueueState, Long> stateDurationMap = createStateDurationMap(entryState.getStates(), currentInstant);
    // Waiting time is the QUEUED duration, and slot occupation adds the RUNNING and CANCELLING
    // durations. A state the entry never reached counts as 0.
    long waitingInQueueDurationMillis = stateDurationMap.getOrDefault(ReportExecutionQueueState.QUEUED, 0L);
    long slotOccupationDurationMillis = stateDurationMap.getOrDefault(ReportExecutionQueueState.RUNNING, 0L)
        + stateDurationMap.getOrDefault(ReportExecutionQueueState.CANCELLING, 0L);

    return new QueueEntryDetails(entry.getReportExecutionSpec().getName(), entry.getReportExecutionId().getIdentifierString(),
        state, entry.getLiveActionUser().getUsername(),
        waitingInQueueDurationMillis, slotOccupationDurationMillis, entryState.getQueueName(),
        ReportExecutionUtils.PRIORITY_JSON_STRINGER.toString(entryState.getPriority()));
  }

  private static List<QueueStatisticsResponse.Statistics> deriveStatistics(List<QueueEntryDetails> queue) {
    ValidationUtils.checkNull(queue);

    // Only these two names produce statistics, in this order. Details with any other queue name
    // are dropped, and a listed name with no entries still gets zero counts.
    List<String> queueNames = Arrays.asList("fastLane", "normal");
    Map<String, List<QueueEntryDetails>> queueDetails = queue.stream().collect(Collectors.groupingBy(QueueEntryDetails::getQueueName));

    List<QueueStatisticsResponse.Statistics> statistics = new ArrayList<>();
    for (String queueName : queueNames) {
      statistics.add(deriveStatisticsFromQueue(queueDetails.getOrDefault(queueName, Collections.emptyList()), queueName));
    }

    return statistics;
  }

  private static QueueStatisticsResponse.Statistics deriveStatisticsFromQueue(List<QueueEntryDetails> details, String queueName) {
    ValidationUtils.checkNull(details);
    ValidationUtils.checkEmptyString(queueName);

    int runningCount = 0;
    int queuedCount = 0;
    long longestQueuedItemDurationMillis = 0;
    QueueEntryDetails longestRunningReportDetail = null;
    for (QueueEntryDetails detail : details) {
      // States other than QUEUED, RUNNING and CANCELLING add to neither count, yet the full detail
      // list is still passed on.
      if (detail.getState().equals(ReportExecutionQueueState.QUEUED)) {
        queuedCount++;
        // The comparison is strict. The longest wait stays 0 when nothing is queued, and among
        // equal running times the first detail found is kept.
        if (detail.getQueuedTimeMillis() > longestQueuedItemDurationMillis) {
          longestQueuedItemDurationMillis = detail.getQueuedTimeMillis();
        }
      }
      else if (detail.getState().equals(ReportExecutionQueueState.RUNNING) || detail.getState().equals(ReportExecutionQueueState.CANCELLING)) {
        runningCount++;
        if (longestRunningReportDetail == null || detail.getRunningTimeMillis() > longestRunningReportDetail.getRunningTimeMillis()) {
          longestRunningReportDetail = detail;
        }
      }
    }

    return QueueStatisticsResponse.Statistics.buildStatistics(queueName, runningCount, queuedCount,
        longestQueuedItemDurationMillis, longestRunningReportDetail, details);
  }
}
