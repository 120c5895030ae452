/*
 * Checks that ReportExecutionPriorityQueueImpl still hands out a lower-priority entry after the
 * only entry of the highest priority is removed by id. newEntry wraps a queue entry for a fixed
 * user in an estimate of the given priority.
 */
package com.melritix.lanet.server.core.reporting;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import org.junit.jupiter.api.Test;

class ReportExecutionPriorityQueueImplTest {

    @Test
    void pollAfterRemovingLastEntryOfHighestPriorityReturnsLowerPriorityEntry() {
        ReportExecutionPriorityQueueImpl queue = new ReportExecutionPriorityQueueImpl();
        ReportExecutionEstimatedQueueEntry high = newEntry(ReportExecutionPriority.P1);
        ReportExecutionEstimatedQueueEntry low = newEntry(ReportExecutionPriority.P5);
        queue.offer(high);
        queue.offer(low);

        // Removing by report execution id leaves P1 with no entries.
        queue.remove(high.getEntry().getReportExecutionId());

        // Polling with P6 must return the P5 entry itself.
        assertSame(low, queue.poll(ReportExecutionPriority.P6));
    }

    private static ReportExecutionEstimatedQueueEntry newEntry(ReportExecutionPriority priority) {
        ReportExecutionQueueEntry<ReportExecutionSpec<Object>, Object> entry = new ReportExecutionQueueEntry<>(null,
                new LiveActionUser("user"), ReportExecutionId.newId(), () -> "spec", new NoopReportExecutionResultCallback<>());
        return new ReportExecutionEstimatedQueueEntry(entry, new ReportExecutionEstimate(priority));
    }
}
