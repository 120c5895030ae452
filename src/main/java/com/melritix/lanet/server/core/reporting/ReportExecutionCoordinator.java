package com.melritix.lanet.server.core.reporting;

import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.util.List;

/**
 * Queues and cancels report executions, exposes the current queue entries
 * and notifies registered listeners of queue changes.
 */
public interface ReportExecutionCoordinator {
    boolean queue(ReportExecutionEstimatedQueueEntry reportExecutionEstimatedQueueEntry);

    boolean cancel(ReportExecutionId reportExecutionId);
    /**
     * The user-checked variant declares AuthorizationException, which the overload without a user
     * does not.
     */
    boolean cancel(LiveActionUser user, ReportExecutionId reportExecutionId) throws AuthorizationException;

    /**
     * Snapshot of each queue entry with its current state.
     */
    List<ReportExecutionQueueEntryState> elements();

    void addListener(ReportExecutionQueueListener listener);
    void removeListener(ReportExecutionQueueListener listener);

    void shutdown();
}
