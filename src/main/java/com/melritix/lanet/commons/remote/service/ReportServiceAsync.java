package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.commons.remote.reporting.request.ReportResult;

import org.quartz.JobDetail;

/**
 * Callback form of ReportService, with the same Request and Result bounds. Each result is
 * delivered through the AsyncCallback instead of being returned.
 */
public interface ReportServiceAsync<Request extends ReportRequest, Result extends ReportResult> {

    /**
     * Options:
     * <ul>
     * <li>call with execute(Request)</li>
     * <li>call with queue(Request) to queue the request and then startCancellable(JobDetail) to run the request later.</li>
     * </ul>
     */
    void execute(Request request, AsyncCallback<Result> callback);

    /**
     * Options:
     * <ul>
     * <li>call with execute(Request)</li>
     * <li>call with queue(Request) to queue the request and then startCancellable(JobDetail) to run the request later.</li>
     * </ul>
     */
    void queue(Request request, AsyncCallback<JobDetail> callback);

    /**
     * Blocks until the job is finished but should not block others that are talking to this service in another thread.
     */
    void startCancellable(JobDetail job, AsyncCallback<Result> callback);

    /**
     * Takes a JobDetail from queue. The Void callback carries no value, only completion.
     */
    void cancel(JobDetail job, AsyncCallback<Void> callback);

}
