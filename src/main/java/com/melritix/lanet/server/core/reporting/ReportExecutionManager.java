package com.melritix.lanet.server.core.reporting;

import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.util.List;

/**
 * High level orchestrator to work with the queuing and resource management aspects
 * of report execution queues.
 */
public interface ReportExecutionManager {
    /**
     * Registers a task factory for a given spec.  The entity registering the factory
     * will be responsible to cancel, never return from the call, and return resources
     * allocated.
     *
     * Finally, if a factory was already registered for a given spec type, it will override
     * the previous association.
     * @param taskFactory the factory to register
     */
    void registerExecutionTaskFactory(ReportExecutionTaskFactory taskFactory);

    /**
     * Executes and waits for the result, bypassing queuing.
     *
     * @param classification the classification of the report execution
     * @param user the user for which to perform an operation
     * @param reportExecutionId the id, expected to be unique
     * @param spec specifications of the report
     * @return the result of the report execution
     */
    <T> T performSync(ReportExecutionClassification classification,
            LiveActionUser user, ReportExecutionId reportExecutionId, ReportExecutionSpec<T> spec)
            throws ReportExecutionException;

    /**
     * Validate and enqueue the given spec to be executed according to its priority.
     * If unable to execute, a {@code RejectedExecutionException} will be raised, otherwise
     * it will be queued and scheduled. NOTE: Once the job is accepted, the executor has
     * to also ensure the results of the completion via the given callback.
     *
     * @param classification the classification of the report execution
     * @param user the user for which to perform an operation
     * @param reportExecutionId the id, expected to be unique
     * @param spec specifications of the report
     * @param callback the callback to use once the report has completed
     * @throws ReportExecutionValidationException if the spec could not be validated
     * @return the details of the accepted job
     */
    <S extends ReportExecutionSpec<R>, R> ReportExecutionJobDetails performAsync(ReportExecutionClassification classification,
            LiveActionUser user, ReportExecutionId reportExecutionId, S spec,
            ReportExecutionResultCallback<S, R> callback) throws ReportExecutionValidationException;

    /**
     * Cancels a report even if it doesn't belong to the provided user.
     *
     * @param reportExecutionId the id to cancel
     */
    void cancel(ReportExecutionId reportExecutionId);

    /**
     * Cancels a report, but only if it belongs to the provided user
     *
     * @param reportExecutionId the id to cancel
     */
    boolean cancel(LiveActionUser user, ReportExecutionId reportExecutionId);

    /**
     * Add a listener for report execution state in the queue
     * @param listener the new listener
     */
    void addQueueListener(ReportExecutionQueueListener listener);
    
    /**
     * Retrieves the work currently enqueued.
     * @return the items in the queue
     */
    List<ReportExecutionQueueEntryState> getQueuedItems();

    /**
     * Removes a listener added earlier
     * @param listener the listener to remove
     */
    void removeQueueListener(ReportExecutionQueueListener listener);

    void shutdown();
}
