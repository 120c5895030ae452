/*
 * Executes report tasks in prioritized slots and reports each completion, with the remaining
 * resources, to registered listeners.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public interface ReportExecutionExecutor {
    <T, S extends ReportExecutionSpec<T>> void execute(LiveActionUser liveActionUser,
                                                       ReportExecutionId reportExecutionId,
                                                       ReportExecutionPriority priority,
                                                       S spec,
                                                       ReportExecutionTask<S, T> task,
                                                       ReportExecutionResultCallback<S, T> callback)
        throws RejectedExecutionException;

    /**
     * Returns whether a cancel was started; the task's end is still reported through the
     * completion listener.
     */
    boolean cancel(ReportExecutionId reportExecutionId);

    ReportExecutionExecutorResources getTotalResources();

    ReportExecutionExecutorResources getAvailableResources();

    Set<ReportExecutionId> getExecutingTaskIds();

    void addListener(ExecutorTaskCompletedListener listener);

    void removeListener(ExecutorTaskCompletedListener listener);

    void shutdown();

    /**
     * Receives each finished task's final state and the resources free after it ended.
     */
    interface ExecutorTaskCompletedListener {
        void taskCompleted(CompletedTaskInfo taskInfo, ReportExecutionExecutorResources availableResources);
    }
}
