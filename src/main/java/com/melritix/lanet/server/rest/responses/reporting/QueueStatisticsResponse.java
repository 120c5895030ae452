/*
 * Immutable report of per-queue statistics stamped with a point in time. Each Statistics entry can
 * only be created through buildStatistics. That method validates the queue name and detail list,
 * and fills the longest-running fields from an optional entry, falling back to defaults when none
 * is given.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.time.Instant;
import java.util.List;

public final class QueueStatisticsResponse {
    /**
     * Text produced by Instant.toString, which is ISO-8601 in UTC.
     */
    private final String currentTime;
    private final List<Statistics> allStatistics;

    public QueueStatisticsResponse(Instant time, List<Statistics> allStatistics) {
        ValidationUtils.checkAllNull(time, allStatistics);
        this.currentTime = time.toString();
        // The list is stored by reference, not copied, so later changes to the caller's list
        // appear in this response.
        this.allStatistics = allStatistics;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public List<Statistics> getAllStatistics() {
        return allStatistics;
    }

    public static final class Statistics {
        private String queueName;
        private int runningCount;
        private int queuedCount;
        private long longestQueuedItemDurationMillis;
        private long longestRunningItemDurationMillis;
        private String longestRunningItemId;
        private String longestRunningItemName;
        private List<QueueEntryDetails> queue;

        /**
         * Private, so buildStatistics is the only way to create instances; this constructor itself
         * checks only that queue is non-null.
         */
        private Statistics(String queueName, int runningCount, int queuedCount, long longestQueuedItemDurationMillis,
                           long longestRunningItemDurationMillis, String longestRunningItemId, String longestRunningItemName,
                           List<QueueEntryDetails> queue) {
            ValidationUtils.checkNull(queue);
            this.queueName = queueName;
            this.runningCount = runningCount;
            this.queuedCount = queuedCount;
            this.longestQueuedItemDurationMillis = longestQueuedItemDurationMillis;
            this.longestRunningItemDurationMillis = longestRunningItemDurationMillis;
            this.longestRunningItemId = longestRunningItemId;
            this.longestRunningItemName = longestRunningItemName;
            this.queue = queue;
        }

        /**
         * The longest-running fields are taken from the detail entry rather than passed
         * separately. With a null detail, the duration is 0 and the id and name are null. With a
         * detail whose running time is 5000, id "a" and name "b", they become 5000, "a" and "b".
         * runningCount and queuedCount are stored as given and are never checked against details.
         */
        public static Statistics buildStatistics(String queueName, int runningCount, int queuedCount, long longestQueuedItemDurationMillis,
                                                 QueueEntryDetails longestRunningReportDetail, List<QueueEntryDetails> details) {
            // The queue name is validated here rather than in the private constructor, so checks
            // done only there would be skipped.
            ValidationUtils.checkEmptyString(queueName);
            ValidationUtils.checkNull(details);
            Statistics statistics;
            if (longestRunningReportDetail == null) {
                statistics = new Statistics(queueName, runningCount, queuedCount, longestQueuedItemDurationMillis, 0, null, null,
                        details);
            } else {
                statistics = new Statistics(queueName, runningCount, queuedCount, longestQueuedItemDurationMillis,
                        longestRunningReportDetail.getRunningTimeMillis(), longestRunningReportDetail.getId(),
                        longestRunningReportDetail.getName(), details);
            }
            return statistics;
        }

        public String getQueueName() {
            return queueName;
        }

        public int getRunningCount() {
            return runningCount;
        }

        public int getQueuedCount() {
            return queuedCount;
        }

        public long getLongestQueuedItemDurationMillis() {
            return longestQueuedItemDurationMillis;
        }

        public long getLongestRunningItemDurationMillis() {
            return longestRunningItemDurationMillis;
        }

        public String getLongestRunningItemId() {
            return longestRunningItemId;
        }

        public String getLongestRunningItemName() {
            return longestRunningItemName;
        }

        public List<QueueEntryDetails> getQueue() {
            return queue;
        }
    }
}
