package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.commons.remote.reporting.request.ReportResult;

import org.quartz.JobDetail;

/**
 * Uses a strategy based on 3 kinds of requests:
 * <ul>
 * <li>execute(Request) - executes the request</li>
 * <li>queue(Request) - provides a job that can be used to start the request (see below)</li>
 * <li>startCancellable(JobDetail) - start an already requested and queued request and provides a result. This operation manages the
 * request life cycle (until it responds). If it is interrupted by the client, the execution is cancelled.</li>
 * <li>cancel(JobDetail) - cancels a requested or running request.</li>
 * </ul>
 */

public interface ReportService<Request extends ReportRequest, Result extends ReportResult> {

    /**
     * Executes the request and returns the result when it is done. The implementation may wait until
     * resources are available.
     */
    Result execute(Request request);

    /**
     * Submits the request to be executed. The implementation may wait until resources are available.
     */
    JobDetail queue(Request request);

    /**
     * Blocks until the job is finished but should not block others that are talking to this service in another thread.
     */
    Result startCancellable(JobDetail job);

    /**
     * Cancels the task.
     */
    void cancel(JobDetail job);
}
